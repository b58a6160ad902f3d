/*
 * Builds one list of Peripheral entries, bonded Bluetooth devices first and then USB devices, each
 * reduced to a display name. Either source is skipped when its adapter or system service is
 * missing.
 */
package com.tormetia.aem.data.model;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;

/**
 * The peripherals attached to the device: its bonded Bluetooth devices and its USB devices, as
 * far as the system tells.
 */
public class PeripheralManager {

    public static ArrayList<Peripheral> getPeripherals(Context context) {
        ArrayList<Peripheral> peripherals = new ArrayList<>();

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, so the list can hold USB entries
        // only.
        if (adapter != null && adapter.getBondedDevices() != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                peripherals.add(new Peripheral(device.getName()));
            }
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager != null) {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                // A USB device that reports no product name falls back to the system's device path
                // name, so every entry gets some name.
                peripherals.add(new Peripheral(device.getProductName() != null
                        ? device.getProductName() : device.getDeviceName()));
            }
        }
        return peripherals;
    }
}
