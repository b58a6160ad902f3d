/*
 * Defines fixed string constants, grouped by prefix into control type names (ASM_), class names
 * (ASM_CLASS_) and JSON key names (ASM_KEY_), plus an action string and an exception label. It
 * holds no state or logic, so other code can share these spellings without repeating the literals.
 */
package com.tormetia.asm;

public class ASMConstantValues {

    /**
     * Unlike MokiASM's broadcast names, which its constructor prefixes with the package name, this
     * action string is fixed.
     */
    public final static String ASM_SETTINGS_CHANGED_ACTION = "com.tormetia.asm.AppSettingChanged";

	public final static String MokiASMSchemaValidationException = "MokiASMSchemaValidationException";

	public final static String ASM_CLASS_Single = "Single";

	public final static String ASM_CLASS_Multiple = "Multiple";

	public final static String ASM_Header = "Header";

	public final static String ASM_ToggleSwitch = "ToggleSwitch";

	public final static String ASM_ComboBox = "ComboBox";

	public final static String ASM_CLASS_Float = "Float";

	public final static String ASM_CLASS_Int = "Int";

	public final static String ASM_TextField = "TextField";

	public final static String ASM_CLASS_Password = "Password";

	public final static String ASM_CLASS_Color = "Color";

	public final static String ASM_CLASS_HideInApp = "HideInApp";

	public final static String ASM_CLASS_HideInWeb = "HideInWeb";

	public final static String ASM_CLASS_HideInBoth = "HideInBoth";

	public final static String ASM_Group = "Group";

	public final static String ASM_List = "List";

	public final static String ASM_Pane = "Pane";

	public final static String ASM_TabPane = "TabPane";

	public final static String ASM_CLASS_Content = "Content";

	public final static String ASM_CLASS_DEBUG = "Debug";

	public final static String ASM_KEY_Value = "Value";

	public final static String ASM_KEY_Title = "Title";

	public final static String ASM_KEY_Groups = "Groups";

	public final static String ASM_KEY_Items = "Items";

	public final static String ASM_KEY_Key = "Key";

	public final static String ASM_KEY_Options = "Options";

	public final static String ASM_KEY_Type = "Type";

	public final static String ASM_KEY_Class = "Class";

	public final static String ASM_KEY_SelectedTab = "SelectedTab";

	public final static String ASM_KEY_Tabs = "Tabs";

	/**
	 * Capitalised, so it is a different key from the lowercase "settings" field that MokiASM
	 * writes into the payload it pushes.
	 */
	public final static String ASM_KEY_Settings = "Settings";

	public final static String ASM_KEY_Values = "Values";

	public final static String ASM_KEY_ItemTemplate = "ItemTemplate";

    /**
     * Same spelling as the key MokiASM reads with optInt to compare settings and schema versions;
     * a missing key reads as 0 there.
     */
    public final static String ASM_KEY_Version = "Version";
}
