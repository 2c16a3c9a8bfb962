/*
 * Translates host keyboard and mouse input into emulator device events for a QWERTY keyboard
 * described by device properties under "keyboard.handler.qwerty.". The constructor turns those
 * property names into a sorted array whose indices serve as handler key codes, then fills three
 * layers (base, shift, alt) that map each code to a Key object. Modifier keys switch the current
 * layer or caps mode under the handler's monitor and refresh the input-mode icon, while character
 * keys queue press, repeat, release and typed events through DeviceEventManager. Game-action,
 * system-key and MIDP-code lookups translate between handler codes and MIDP codes, the first two
 * built lazily on first use.
 */
package com.sun.kvem.midp;

import com.sonyericsson.emulationtools.Tokenizer;
import com.sun.kvem.Device;
import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.Screen;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class SEMCSmartphoneKeyboardHandler  implements MIDPKeyboardHandler {

    private static final Debug debug =
	Debug.create(SEMCSmartphoneKeyboardHandler.class);

    /**
     * Toggled only by CapsLockKey; CharacterKey.getChar reads it on every event, so one key object
     * yields 'a' or 'A' without the layers being rebuilt.
     */
    private boolean capsMode = false;

    //
    // Key objects
    //

    private abstract class Key {
	protected boolean pressed;
	protected final String name;

	protected Key(String name) {
	    this.name = name;
	}

	abstract void press();
	abstract void release();
	abstract void repeat();

	// default action for mouse click
	void type() {
	    press();
	}

	public String toString() {
	    return "Key[" + name + ']';
	}

	public boolean equals(Object o) {
	    // Requires the exact same runtime class, so keys of different subclasses are never equal
	    // even when their names match.
	    if (o == null ||
		!o.getClass().equals(this.getClass())) {
		return false;
	    }

	    Key k = (Key)o;
	    return k.name.equals(name);
	}
    }

    /**
     * Key that queues character events; its code is a character value or a negative code for
     * navigation and soft keys, and the same object may sit in all three layers.
     */
    private class CharacterKey extends Key {
	private final int code;

	CharacterKey(String name, int code) {
	    super(name);
	    this.code = code;
	}

        int getChar() {
            // Only positive codes that are lowercase letters change: with caps on, code 97 ('a')
            // returns 65 ('A'), while 49 ('1') or -3 pass through unchanged.
            if (capsMode && code > 0) {
                char xc = (char)code;
                if (Character.isLetter(xc) &&
                    Character.isLowerCase(xc)) {
                    return Character.toUpperCase(xc);
                }
            }

            return code;
        }

	void type() {
	    // A click produces a press followed by a typed event; no release is queued here.
	    press();
	    // 9 = key typed
	    int[] event = { 9, getChar(), 0, 0};
	    DeviceEventManager.getInstance().queueEvent(event);
	}

	void press() {
	    // 0 = key pressed
	    int[] event = { 0, getChar(), 0, 0};
	    DeviceEventManager.getInstance().queueEvent(event);
	}

	void release() {
	    // 1 = key released
	    int[] event = { 1, getChar(), 0, 0};
	    DeviceEventManager.getInstance().queueEvent(event);
	}

	void repeat() {
	    // 2 = key repeated
	    int[] event = { 2, getChar(), 0, 0};
	    DeviceEventManager.getInstance().queueEvent(event);
	}

	public String toString() {
	    String clsn = getClass().getName();
	    // Keeps the text after the last '$' or '.', including that separator, so an instance
	    // prints as "$CharacterKey[ENTER, 10]"; Math.max with 0 covers a name with neither
	    // character.
	    String n = clsn.substring(Math.max(Math.max(clsn.lastIndexOf('$'),
						       clsn.lastIndexOf('.')),
					       0));
	    return n + '[' + name + ", " + code + ']';
	}

	public boolean equals(Object o) {
	    // Two character keys are equal only with the same code and, through Key.equals, the same
	    // class and name; hashCode uses the code alone, which stays consistent with that.
	    if (o == null || !(o instanceof CharacterKey)) {
		return false;
	    }
	    CharacterKey k = (CharacterKey)o;
	    return k.code == this.code && super.equals(k);
	}

	public int hashCode() {
	    return code;
	}
    }
	    
    /**
     * Used for arrow, select and soft keys; type() is overridden so a mouse click sends only the
     * press, with no typed event.
     */
    private class SpecialCharacterKey extends CharacterKey {
	SpecialCharacterKey(String name, int code) {
	    super(name, code);
	}

	void type() {
	    press();
	}
    }

    private class ShiftKey extends Key {
	ShiftKey(String name) {
	    super(name);
	}

	void press() {
	    // Locks the same monitor as getKeyMapping and setKeyMapping, so reading the layer and
	    // switching it happen as one step.
	    synchronized (SEMCSmartphoneKeyboardHandler.this) {
		KeyMapping mapping = getKeyMapping();
		// Toggles on press only: base or alt goes to shift, and shift goes back to base.
		if (mapping == KEY_MAPPING_BASE ||
		    mapping == KEY_MAPPING_ALT) {
		    setKeyMapping(KEY_MAPPING_SHIFT);
		}
		else {
		    setKeyMapping(KEY_MAPPING_BASE);
		}
	    }
	}

	void release() {
	    ;
	}

	void repeat() {
	    ;
	}
    }
	
    private class CapsLockKey extends Key {
	CapsLockKey(String name) {
	    super(name);
	}

	void press() {
	    synchronized (SEMCSmartphoneKeyboardHandler.this) {
		// updateMode refreshes the icon; caps only shows there while the base layer is active,
		// since shift always reads "ABC" and alt "123".
		capsMode = !capsMode;
		updateMode();
	    }
	}

	void release() {
	    ;
	}

	void repeat() {
	    ;
	}
    }

    //ModeChange
    private class CharKey extends Key {
	CharKey(String name) {
	    super(name);
	}

	void press() {
	    synchronized (SEMCSmartphoneKeyboardHandler.this) {
		KeyMapping mapping = getKeyMapping();
		// Base or shift goes to alt; alt goes back to base.
		if (mapping == KEY_MAPPING_BASE ||
		    mapping == KEY_MAPPING_SHIFT) {
		    setKeyMapping(KEY_MAPPING_ALT);
		}
		else {
		    setKeyMapping(KEY_MAPPING_BASE);
		}
	    }
	}

	void release() {
	    ;
	}

	void repeat() {
	    ;
	}
    }
     

    private class AltKey extends Key {

	/**
	 * Layer that was active before the press, restored on release; it is null until the first
	 * press.
	 */
	KeyMapping oldState = null;

	AltKey(String name) {
	    super(name);
	}

	void press() {
	    synchronized (SEMCSmartphoneKeyboardHandler.this) {
		// Momentary: alt holds only between press and release, then the saved layer returns.
		oldState = getKeyMapping();
		setKeyMapping(KEY_MAPPING_ALT);
	    }
	}

	void release() {
	    synchronized (SEMCSmartphoneKeyboardHandler.this) {
		setKeyMapping(oldState);
	    }
	}

	void repeat() {
	    ;
	}
    }

    private class AltLockKey extends Key {

	KeyMapping oldState = null;

	AltLockKey(String name) {
	    super(name);
	}

	void press() {
	    synchronized (SEMCSmartphoneKeyboardHandler.this) {
		// Latching toggle: a press outside alt saves the current layer and enters alt, and the
		// next press while in alt restores the saved one. If alt was reached through another key,
		// the restore uses whatever this key saved last.
		KeyMapping current = getKeyMapping();
		debug.println(1, "changing key mapping");
		if (current == KEY_MAPPING_ALT) {
		    setKeyMapping(oldState);
		} else {
		    oldState = current;
		    setKeyMapping(KEY_MAPPING_ALT);
		}
	    }
	}

	void release() {
	    ;
	}

	void repeat() {
	    ;
	}
    }

    private class PowerKey extends Key {
	PowerKey(String name) {
	    super(name);
	}

	void press() {
	    // no press action
	}

	/**
	 * Acts on release only, so holding the key sends nothing until it is let go.
	 */
	void release() {
	    debug.println(1, "Sending power off event");
	    // emulation command 11, argument 3 = power off
	    int[] event = { 11,
			    3,
			    0, 0};
	    DeviceEventManager.getInstance().queueEvent(event);
	}

	void repeat() {
	    ;
	}
    }

    private class ResumeKey extends Key {
	ResumeKey(String name) {
	    super(name);
	}

	/**
	 * Suspend and resume act on press and ignore release and repeat; the argument passed to
	 * MIDP.injectPauseEvent is the only difference between the two.
	 */
	void press() {
	    debug.println(1, "Sending resume event");
	    MIDP.injectPauseEvent(2);
	}

	void release() {
	}

	void repeat() {
	    ;
	}
    }

    private class SuspendKey extends Key {
	SuspendKey(String name) {
	    super(name);
	}

	void press() {
	    debug.println(1, "Sending suspend event");
	    MIDP.injectPauseEvent(1);
	}

	void release() {
	}

	void repeat() {
	    ;
	}
    }

    /**
     * One layer: maps a handler key code, the index of the key's name in the sorted keyNames
     * array, to the Key that acts for it in that layer.
     */
    private static class KeyMapping {

	private Map keys = new HashMap();

	Key getKeyForCode(int code) {
	    return (Key)keys.get(new Integer(code));
	}

	void setKeyForCode(int code, Key key) {
	    keys.put(new Integer(code), key);
	}

	boolean keyPressed(int code, InputEvent event) {
	
            Key key = getKeyForCode(code);
        
	    debug.println(3, "Received keyPressed {0}, changed to {1}", code, key);

	    // A code with no Key in this layer returns false, so the caller sees the event as
	    // unhandled.
	    if (key == null) {
		debug.println(2, "Ignoring key press: null");
		return false;
	    }
	    debug.println(2, "Key pressed: {0}", key);

	    // Exact class test: a mouse click calls type(), so a character key also gets a typed
	    // event; any other InputEvent, including a subclass of MouseEvent, takes the plain press
	    // path.
	    if (event.getClass() == MouseEvent.class) {
		key.type();
	    }
	    else {
		key.press();
	    }
	    return true;
	}

	boolean keyRepeated(int code) {
	    Key key = getKeyForCode(code);

	    if (key == null) {
		debug.println(2, "Ignoring key repeat: null");
		return false;
	    }
	    debug.println(2, "Key repeated: {0}", key);
	    key.repeat();
	    return true;
	}

	boolean keyReleased(int code) {
	    Key key = getKeyForCode(code);

	    if (key == null) {
		debug.println(2, "Ignoring key release: null");
		return false;
	    }
	    debug.println(2, "Key released: {0}", key);
	    key.release();
	    return true;
	}
    }

    /**
     * Shows the layer on the "inmode" icon: base gives "abc" or "ABC" by caps mode, shift "ABC",
     * alt "123", and any other value, such as null, gives "off".
     */
    private void updateMode() {
        String mode = "off";
        if (keyMapping == KEY_MAPPING_BASE) {
            mode = capsMode ? "ABC" : "abc";
        }
        else if (keyMapping == KEY_MAPPING_SHIFT) {
            mode = "ABC";
        }
	else if (keyMapping == KEY_MAPPING_ALT) {
	    mode = "123";
	}

        debug.println(2, "Text input state = {0}", mode);

        Screen.getInstance().setIconState("inmode", mode);
    }

    /**
     * Resets the icon to "off" without touching the layer or caps mode.
     */
    private void clearMode() {
        Screen.getInstance().setIconState("inmode", "off");
    }

    /**
     * Maps a character value, as getChar returned it during setup with caps off, to the handler
     * code of the key producing it in some layer; when several keys or layers produce one
     * character, the one registered last wins, and alt is set up after base and shift.
     */
    private Map characterToKeyCodeMap = new HashMap();

    //
    // List of mappings
    //

    private final KeyMapping KEY_MAPPING_BASE  = new KeyMapping();
    private final KeyMapping KEY_MAPPING_SHIFT = new KeyMapping();
    private final KeyMapping KEY_MAPPING_ALT   = new KeyMapping();

    /**
     * Order matters: a layer's index selects which token of a key's property value setUpMapping
     * reads, and getKeyMappingForEvent and getMIDPCodeForHandlerCode search the layers in this
     * order.
     */
    private KeyMapping[] KEY_MAPPINGS = { KEY_MAPPING_BASE,
					  KEY_MAPPING_SHIFT,
					  KEY_MAPPING_ALT };

    // current mapping
    private KeyMapping keyMapping = KEY_MAPPING_BASE;

    //
    // Array of key names
    //

    /* Editor keys */
    private static final String KEY_BACK_SPACE 	= "BACK_SPACE";
    
    /* Modifier keys */
    private static final String KEY_ALT     	= "ALT";
    private static final String KEY_SHIFT     	= "SHIFT";
    private static final String KEY_CAPS_LOCK   = "CAPS_LOCK";
    private static final String KEY_MODECHANGE  = "MODECHANGE";

    /* Device keys */
    private static final String KEY_POWER	= "POWER";
    private static final String KEY_END		= "END";

    /* Other */
    private static final String SUSPEND 	= "SUSPEND";
    private static final String RESUME  	= "RESUME";

    private static final String KEY_UP		= "UP";
    private static final String KEY_DOWN 	= "DOWN";
    private static final String KEY_LEFT 	= "LEFT";
    private static final String KEY_RIGHT 	= "RIGHT";
    private static final String KEY_SELECT 	= "SELECT";

    
    private static final String KEY_ENTER 	= "ENTER";
    private static final String KEY_MENU 	= "MENU";
    private static final String KEY_BACK 	= "BACK";
    private static final String KEY_HELP 	= "HELP";
    private static final String KEY_SPACE 	= "SPACE";
    
    private static final String SOFT1		= "SOFT1";
    private static final String SOFT2		= "SOFT2";
    private static final String SOFT3		= "SOFT3";
    private static final String SOFT4		= "SOFT4";

  

    /**
     * The constructor sets this to null and semcInitKeyNames rebuilds it from the device
     * properties.
     */
    private String[] keyNames = {
	/* Letter keys */
	"A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
	"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T",
	"U", "V", "W", "X", "Y", "Z", KEY_ENTER, KEY_BACK_SPACE, KEY_SHIFT,
	/* Modifier keys */
	KEY_POWER, KEY_END, KEY_ALT,
	/* Control keys */
	KEY_SELECT, KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT,
	KEY_MENU, KEY_HELP, KEY_BACK, KEY_SPACE, KEY_MODECHANGE,
	/* Digit keys */
	"1", "2", "3", "4", "5", "6", "7", "8", "9", "0",   
	/* Function keys F1, F2, and so on */
	"F1", "F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11", "F12",   
	/* Mapping */
	SOFT1, SOFT2, SOFT3, SOFT4,
	/* User keys */
	"USER1", "USER2", "USER3", "USER4", "USER5", "USER6", "USER7",
	"USER8", "USER9", "USER10",
	/* Other */
        SUSPEND, RESUME,
    };

    /**
     * Codes that getMIDPCodeForHandlerCode accepts as MIDP key codes; the binary search there
     * needs ascending order, which semcInitKeyNames produces by sorting this shared static array
     * in place.
     */
    private static final int[] midpKeyCodes = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57,    // '0' .. '9'
        42,    // = 42 = '*'
        35,    // = 35 = '#'
        -1,
        -2,
        -3,
        -4,
        -5,
        -6,
        -7,
        -8,
        -10,
        -11,
        -12
    };

    //
    // Constructor, etc.
    //

    private void semcInitKeyNames() {
        // Builds only when keyNames is null, which the constructor arranges just before calling.
        if (keyNames == null) {
	    Vector mapping = new Vector();
	    Vector list = new Vector();

	    Enumeration en = Device.getProperties().keys();
	    while (en.hasMoreElements()) {
		String key = en.nextElement().toString();
		final String prefix= "keyboard.handler.qwerty.";
		if (key.startsWith(prefix)) {
		    // The text after the prefix becomes the key name, and every such property adds a name
		    // even if its value defines no special key.
		    String keyName = key.substring(prefix.length());
		    mapping.add(keyName);
		    String val = Device.getProperty(key);
		    if (val != null) {
			String[] toks = Tokenizer.tokenize(val);
			if (toks.length >= 1) {
			    Key k = null;
			    String type = toks[0];

			    // The token count chooses the kind: one token names a modifier or device key, and
			    // two tokens give "Character" or "SpecialCharacter" plus a code. Three or more
			    // tokens make no special key here and are read per layer by setUpMapping; an
			    // unknown type also leaves k null.
			    switch (toks.length) {
			    case 1:
				if (type.equals("Alt")){
				    k = new AltKey(keyName);
                                } else if (type.equals("Shift")){
				    k = new ShiftKey(keyName);
                                } else if (type.equals("AltLock")){
				    k = new AltLockKey(keyName);
                                } else if (type.equals("CapsLock")){
				    k = new CapsLockKey(keyName);
                                } else if (type.equals("Char")){
				    k = new CharKey(keyName);
                                } else if (type.equals("Power")){
				    k = new PowerKey(keyName);
                                } else if (type.equals("Suspend")){
				    k = new SuspendKey(keyName);
                                } else if (type.equals("Resume")){
				    k = new ResumeKey(keyName);
				}
				break;
			    case 2:
				try {
				    // A code for which Tokenizer.tokenAsInt throws IllegalArgumentException leaves
				    // the key without a special definition.
				    int code = Tokenizer.tokenAsInt(toks[1]);
				    if (type.equals("SpecialCharacter")) {
					k = new SpecialCharacterKey(keyName, code);
				    }
				    else if (type.equals("Character")) {
					k = new CharacterKey(keyName, code);
				    }
				} catch (IllegalArgumentException e) {
				    ;
				}
				break;
			    }

			    if (k != null) {
				Object[] entry = new Object[2];
				// Interned so makeSpecialKey can match names with ==.
				entry[0] = keyName.intern();
				entry[1] = k;
				list.add(entry);
			    }
			}
		    }
		}
	    }

	    // Replaces the field-initialized specialKeys table with entries built from the properties.
	    keyNames = (String[])mapping.toArray(new String[mapping.size()]);
	    specialKeys = 
		(Object[][])list.toArray(new Object[list.size()][2]);

	    // Sorting fixes the handler codes: each key's code is its index in this sorted, interned
	    // array, so adding or renaming a key property shifts the codes of every name sorted after
	    // it.
	    Arrays.sort(keyNames);
	    for (int i=0; i < keyNames.length; i++) {
                keyNames[i] = keyNames[i].intern();
		debug.println(3, "yo: keyNames[{0}] = [{1}]",
                    i, keyNames[i]);
	    }

            // midpKeyCodes go in increasing order
            Arrays.sort(midpKeyCodes);
	}
    }

    //
    // Private methods
    //

    private synchronized KeyMapping getKeyMappingForEvent(
						InputEvent e) {
	// for key events, find the mapping that produces the typed
	// character; otherwise use the current mapping

	if (e.getClass() == KeyEvent.class) {
	    // For key events the typed character picks the layer: characterToKeyCodeMap gives a
	    // handler code, and the first layer whose CharacterKey at that code yields the same
	    // character is used, so a shifted character typed on the host selects shift without SHIFT
	    // being pressed on the device.
	    char vkChar = ((KeyEvent)e).getKeyChar();

            debug.println(
		3,
		"yo: getKeyMappingForEvent 1. vkChar = {0}",vkChar);
	    Integer mappedCode = (Integer)characterToKeyCodeMap.get(new Integer(vkChar));
            debug.println(
		3,
		"yo: getKeyMappingForEvent 2. keyCode = {0}",mappedCode);
	    if (mappedCode != null) {
		int keyCode = mappedCode.intValue();
            debug.println(
		3,
		"yo: getKeyMappingForEvent 3. keyCodeValue = {0}",keyCode);

	    	// Example: a key whose property is "97 65 49" puts 97 in base, 65 in shift and 49 in
	    	// alt under one code. Typing 'A' (65) finds that code; with caps off base yields 97
	    	// and misses, then shift yields 65 and is returned. With caps on, base already yields
	    	// 65 and wins.
	    	for (int i=0; i < KEY_MAPPINGS.length; i++) {
		    KeyMapping km = KEY_MAPPINGS[i];
		    Key key = km.getKeyForCode(keyCode);

            debug.println(
		3,
		"yo: getKeyMappingForEvent 4[{0}]. key = {1}",i,key);

		    if (key != null && key instanceof CharacterKey) {
			CharacterKey charKey = (CharacterKey)key;
            debug.println(
		3,
		"yo: getKeyMappingForEvent 5[{0}]. charKey.getChar() = {1}",i,charKey.getChar());

			if (charKey.getChar() == vkChar) {
            debug.println(
		3,
		"yo: getKeyMappingForEvent 6[{0}]. HIT!",i);
			    return KEY_MAPPINGS[i];
			}
		    }
		}
	    }
	}	

	// Mouse events, characters with no key, and characters that no layer matches use the current
	// layer.
	return getKeyMapping(); 
    }

    private synchronized KeyMapping getKeyMapping() {
	return keyMapping;
    }

    /**
     * Every layer change goes through here, so the icon tracks the layer.
     */
    private synchronized void setKeyMapping(KeyMapping km) {
	keyMapping = km;
	updateMode();
    }

    //
    // Key handling
    //

    public boolean keyPressed(int keyCode, InputEvent e) {
	debug.println(3, "InputEvent {0}", e);
	// The layer is chosen per event, then the key code is resolved in that layer; true means a Key
	// handled it.
	return getKeyMappingForEvent(e).keyPressed(keyCode, e);
    }

    public boolean keyRepeated(int keyCode, InputEvent e) {
	return getKeyMappingForEvent(e).keyRepeated(keyCode);
    }

    public boolean keyReleased(int keyCode, InputEvent e) {
	// Release picks its layer anew, so when a modifier changed the layer since the press, the
	// release is resolved in the new layer.
	return getKeyMappingForEvent(e).keyReleased(keyCode);
    }

    public boolean keyTyped(char c, InputEvent e) {
	// Always false; typed events come from CharacterKey.type() during press handling, not from
	// here.
	return false;
    }

    /* KeyboardHandler */

    public String[] getKeyNames() {
	// Returns a copy, so callers cannot reorder the sorted array that getKeyCode searches.
	return keyNames.clone();
    }

    public int getKeyCode(String name) {
	// Codes are indices into the sorted array; a missing name yields a negative value, e.g. -1 for
	// a name sorting before every key, and the comparison is case sensitive.
	int code = Arrays.binarySearch(keyNames, name);
	debug.println(3, "Key name {0} maps to {1}", name, code);
	return code;
    }

    public String getKeyName(int code) {
	// code must lie between 0 and keyNames.length - 1, otherwise the array access throws.
	return keyNames[code];
    }

    public SEMCSmartphoneKeyboardHandler() {
	// Special character key handling
        keyNames = null;
        // Key names and specialKeys must exist before the layers are filled, since setUpMapping
        // iterates keyNames and looks up specialKeys.
        semcInitKeyNames();

	// Layer index i is also the token position read from each key's property value.
	for (int i=0; i < KEY_MAPPINGS.length; i++) {
	    setUpMapping(KEY_MAPPINGS[i], i);
	}
    }

    private Key makeSpecialKey(String keyName) {

        // Interned so the loop can compare with == against the interned names stored in
        // specialKeys.
        keyName = keyName.intern();

	for (int i=0; i < specialKeys.length; i++) {
	    if (keyName == specialKeys[i][0]) {
		return (Key)specialKeys[i][1];
	    }
	}

	return null;
    }

    private void setUpMapping(KeyMapping mapping, int mappingIndex) {
        debug.println(2,
	    "Creating key map for state {0}", mappingIndex);

	/*
	 * Set up the key mapping
	 */
	for (int i=0; i < keyNames.length; i++) {
	    // Special keys come first and the same object is stored in every layer, so modifiers and
	    // fixed codes act alike whatever layer is current.
	    Key k = makeSpecialKey(keyNames[i]);
	    if (k == null) {
         	String value = Device.getProperty(
                    "keyboard.handler.qwerty." + keyNames[i]);
		if (value != null) {
		    String[] toks = Tokenizer.tokenize(value);
		    // A key maps in this layer only when its value has a token at this index; "97 65" maps
		    // base and shift but leaves the key out of alt.
		    if (mappingIndex < toks.length) {
			try {
			    int code = Tokenizer.tokenAsInt(toks[mappingIndex]);
			    k = new CharacterKey(keyNames[i], code);
			} catch (IllegalArgumentException e) {
			    ;
			}
		    }
		}
	    }

	    if (k != null) {
		debug.println(3, "  {0}. Mapped key {1}", i, k);
		// The handler code is the name's index i; character keys also record their character, so
		// host characters and MIDP codes can be traced back to that index.
		mapping.setKeyForCode(i, k);
		if (k instanceof CharacterKey) {
		    CharacterKey charKey = (CharacterKey)k;
		    characterToKeyCodeMap.put(
					       new Integer(
						charKey.getChar()),
						new Integer(i));
		}
	    }
	}
    }

    /**
     * Each row pairs an interned name with the Key that makeSpecialKey returns for it; the
     * constructor replaces this table with one of the same shape built from device properties.
     */
    private Object[][] specialKeys = {
        {KEY_ALT, 			new AltKey(KEY_ALT)},
        {KEY_SHIFT, 			new ShiftKey(KEY_SHIFT)},
        {KEY_CAPS_LOCK, 		new CapsLockKey(KEY_CAPS_LOCK)},
        {KEY_MODECHANGE, 		new CharKey(KEY_MODECHANGE)},

        {KEY_POWER, 			new PowerKey(KEY_POWER)},
        {SUSPEND, 			new SuspendKey(SUSPEND)},
        {RESUME, 			new ResumeKey(RESUME)},

        {KEY_UP, 			new SpecialCharacterKey(KEY_UP, KEY_CODE_UP)},
        {KEY_DOWN, 			new SpecialCharacterKey(KEY_DOWN, KEY_CODE_DOWN)},
        {KEY_LEFT, 			new SpecialCharacterKey(KEY_LEFT, KEY_CODE_LEFT)},
        {KEY_RIGHT, 			new SpecialCharacterKey(KEY_RIGHT, KEY_CODE_RIGHT)},
        {KEY_SELECT, 			new SpecialCharacterKey(KEY_SELECT, KEY_CODE_SELECT)},

        {SOFT1, 			new SpecialCharacterKey(SOFT1, -6)},
        {SOFT2, 			new SpecialCharacterKey(SOFT2, -7)},
        {SOFT3, 			new SpecialCharacterKey(SOFT3, -20)},
        {SOFT4, 			new SpecialCharacterKey(SOFT4, -21)},

        {KEY_ENTER, 			new CharacterKey(KEY_ENTER, 10)},
        {KEY_BACK_SPACE, 		new CharacterKey(KEY_BACK_SPACE, 8)},
        {KEY_SPACE, 			new CharacterKey(KEY_SPACE, 32)},
        {KEY_END, 			new CharacterKey(KEY_END, KEY_CODE_END)}
    };

    //
    // MIDP section
    //

    //
    // MIDP Game Action keys
    //

    private static final int GAME_KEY_NONE   = 0;
    private static final int GAME_KEY_UP     = 1;
    private static final int GAME_KEY_DOWN   = 6;
    private static final int GAME_KEY_LEFT   = 2;
    private static final int GAME_KEY_RIGHT  = 5;
    private static final int GAME_KEY_SELECT = 8;
    private static final int GAME_KEY_A      = 9;
    private static final int GAME_KEY_B      = 10;
    private static final int GAME_KEY_C      = 11;
    private static final int GAME_KEY_D      = 12;

    //
    // Other Game keys;
    //

    private static final String GAME_KEY_NAME_UP = "up";
    private static final String GAME_KEY_NAME_DOWN = "down";
    private static final String GAME_KEY_NAME_LEFT = "left";
    private static final String GAME_KEY_NAME_RIGHT = "right";
    private static final String GAME_KEY_NAME_SELECT = "select";
    private static final String GAME_KEY_NAME_A = "a";
    private static final String GAME_KEY_NAME_B = "b";
    private static final String GAME_KEY_NAME_C = "c";
    private static final String GAME_KEY_NAME_D = "d";

    private static final String GAME_KEY_DEFAULT_UP = KEY_UP;
    private static final String GAME_KEY_DEFAULT_DOWN = KEY_DOWN;
    private static final String GAME_KEY_DEFAULT_LEFT = KEY_LEFT;
    private static final String GAME_KEY_DEFAULT_RIGHT = KEY_RIGHT;
    private static final String GAME_KEY_DEFAULT_SELECT = KEY_SELECT;
    private static final String GAME_KEY_DEFAULT_A = "A";
    private static final String GAME_KEY_DEFAULT_B = "B";
    private static final String GAME_KEY_DEFAULT_C = "C";
    private static final String GAME_KEY_DEFAULT_D = "D";

    //
    // System key names
    // 

    private static final String SYSTEM_KEY_NAME_POWER = "power";
    private static final String SYSTEM_KEY_NAME_SEND = "send";
    private static final String SYSTEM_KEY_NAME_END = "end";
    private static final String SYSTEM_KEY_NAME_CLEAR = "clear";

    private static final String SYSTEM_KEY_DEFAULT_POWER = KEY_POWER;
    private static final String SYSTEM_KEY_DEFAULT_SEND = KEY_SELECT;
    private static final String SYSTEM_KEY_DEFAULT_END = KEY_END;
    private static final String SYSTEM_KEY_DEFAULT_CLEAR = KEY_BACK_SPACE;

    //
    // System key codes
    //

    private static final int SYSTEM_KEY_NONE  = 0;
    private static final int SYSTEM_KEY_POWER = 1;
    private static final int SYSTEM_KEY_SEND  = 2;
    private static final int SYSTEM_KEY_END   = 3;
    private static final int SYSTEM_KEY_CLEAR = 4;


    //
    // Key code constants
    //

    private static final int KEY_CODE_UP     = -1;
    private static final int KEY_CODE_DOWN   = -2;
    private static final int KEY_CODE_LEFT   = -3;
    private static final int KEY_CODE_RIGHT  = -4;
    private static final int KEY_CODE_SELECT = -5;
    private static final int KEY_CODE_END    = 13;

    //
    // Mapping of keyboard keys to Game action codes
    //

    private Map keyCodeToGameActionMap;

    //
    // Mapping of Game action codes to names
    //

    private Map actionToGameKeyNameMap;

    //
    // Mapping of key codes to system keys
    //

    private Map keyCodeToSystemKeyMap;

    /**
     * Gets the class name of the input method handler
     *
     * @return class name of the input method handler
     */
    public String getInputMethodHandlerClassName() {
        return "com.sun.midp.lcdui.EmulInputMethodHandler";
    }

    //
    // Set up game keys
    //

    private void fillGameActionMap(String name, String defaultName, int action) {
	// Property "game.<name>" overrides the default key name; the stored code is that name's index,
	// or a negative number if the name is absent.
	String s = Device.getProperty("game." + name, defaultName);
	int code = getKeyCode(s);
	debug.println(3, "  {0} -> {1}", code, name);
	keyCodeToGameActionMap.put(new Integer(code), new Integer(action));
    }

    private void fillMap(Map keyCodeToAction, Map actionToName,
			 String base) {
	// Reads every property starting with base; its suffix names the action, and its tokens are the
	// action code followed by one or more key codes.
	Enumeration en = Device.getProperties().keys();
	while (en.hasMoreElements()) {
	    String key = en.nextElement().toString();

	    if (key.startsWith(base)) {
		String keyName = key.substring(base.length());
		String val = Device.getProperty(key);
		if (val != null) {
		    String[] toks = Tokenizer.tokenize(val);
		    // Example: "game.left" = "2 -3" records action 2 under the name "left" and maps code
		    // -3 to action 2. A value needs at least two tokens; a token that fails to parse stops
		    // that property, keeping entries put before it.
		    if (toks.length > 1) {
			try {
			    Integer actionCode = 
				new Integer(Tokenizer.tokenAsInt(toks[0]));
			    actionToName.put(actionCode, keyName);
			    for (int i=1; i < toks.length; i++) {
				keyCodeToAction.put(
				    new Integer(Tokenizer.tokenAsInt(toks[i])),
				    actionCode);
			    }
			} catch (IllegalArgumentException e) {
			    ;
			}
		    }
		}
	    }
	}
    }

    private synchronized void setUpGameActions() {
	// Built on first use under the handler's monitor, so both maps are filled once.
	if (keyCodeToGameActionMap == null) {
	    debug.println(2, "Set up game actions");
	    
	    /*
	     * Map codes for the action keys.
	     */
	    keyCodeToGameActionMap = new HashMap();
	    actionToGameKeyNameMap = new HashMap();
	    fillMap(keyCodeToGameActionMap, actionToGameKeyNameMap, "game.");
	}
    }

    //
    // Set up system keys
    //

    private void fillSystemKeyMap(String name, 
				  String defaultName, 
				  int systemKey) {
	// Same scheme under "system_key."; a missing name is stored under its negative search result.
	String s = Device.getProperty("system_key." + name, defaultName);
	int code = getKeyCode(s);
	debug.println(3, "  {0} -> {1}", code, name);
        keyCodeToSystemKeyMap.put(new Integer(code), new Integer(systemKey));
    }

    private synchronized void setUpSystemKeys() {
        if (keyCodeToSystemKeyMap == null) {
            debug.println(2, "Set up system key codes");

            keyCodeToSystemKeyMap = new HashMap();
            // Fill order power, send, clear, end decides which system key wins when two names
            // resolve to one code.
            fillSystemKeyMap(SYSTEM_KEY_NAME_POWER, SYSTEM_KEY_DEFAULT_POWER,
			     SYSTEM_KEY_POWER);
            fillSystemKeyMap(SYSTEM_KEY_NAME_SEND, SYSTEM_KEY_DEFAULT_SEND,
			     SYSTEM_KEY_SEND);
            fillSystemKeyMap(SYSTEM_KEY_NAME_CLEAR, SYSTEM_KEY_DEFAULT_CLEAR,
			     SYSTEM_KEY_CLEAR);
            fillSystemKeyMap(SYSTEM_KEY_NAME_END, SYSTEM_KEY_DEFAULT_END,
			     SYSTEM_KEY_END);
        }
    }
 
    //
    // MIDPKeyboardHandler
    //

    private String gameActionToName(int gameAction) {
	setUpGameActions();
	// Returns the property suffix naming the action, or null when no property defined it.
	return (String)actionToGameKeyNameMap.get(new Integer(gameAction));
    }

    // return handler code for the key that is mapped to this action
    public int getKeyCodeForGameAction(int gameAction) {
	String keyName = gameActionToName(gameAction);

	if (keyName == null) {
	    throw new IllegalArgumentException("No such game action " +
					       gameAction);
	}

  debug.println(3, "yo: getKeyCodeForGameAction action = {0}, name = {1}", gameAction, keyName);

	// The suffix is looked up as a key name by binary search, so the result is a handler code only
	// when a key of exactly that name exists, and otherwise negative.
	int keyCode = getKeyCode(keyName);

    debug.println(3, "yo: getKeyCodeForGameAction return3 {0}", keyCode);

	return keyCode;
    }

    // return the game action mapped to this key code
    public int getGameActionForKeyCode(int keyCode) {
        setUpGameActions();

        // The handler code is first turned into a MIDP code in the current layer, so codes listed
        // in game properties are matched as MIDP codes. A key with no MIDP equivalent there makes
        // this throw IllegalArgumentException instead of returning GAME_KEY_NONE. Example: when
        // LEFT is defined with code -3, its handler code yields -3, which maps to action 2.
        int midpKeyCode = getMIDPCodeForHandlerCodeCurrentMapping(keyCode);
	Integer i = 
	    (Integer)keyCodeToGameActionMap.get(new Integer(midpKeyCode));
	if (i == null) {
	    debug.println(3, "No game action for key code {0}",
			  keyCode);
	    return GAME_KEY_NONE;
	}
	debug.println(3, 
		      "Key code {0} has game action {1}",
		      keyCode, i);
	return i.intValue();
    }

    // return the type of system key mapped to the key code
    public int getSystemKeyForKeyCode(int keyCode) {
        setUpSystemKeys();

        // Unlike game actions, the handler code is looked up directly, without MIDP translation.
        Integer i = (Integer)keyCodeToSystemKeyMap.get(new Integer(keyCode));
        if (i == null) {
	    debug.println(3, "No system key for key code {0}",
			  keyCode);
            return SYSTEM_KEY_NONE;
        } else {
	    debug.println(3, 
			  "Key code {0} has system key {1}",
			  keyCode, i);
            return i.intValue();
        }
    }

    // throws IllegalArgumentException if mapping does not exist
    public int getHandlerCodeForMIDPCode(int midpKeyCode) {
        // Treats the MIDP code as a character value; e.g. -3 returns LEFT's handler code when a
        // layer holds a key with code -3.
        Integer i = (Integer)characterToKeyCodeMap.get(new Integer(midpKeyCode));
        if (i == null) {
            debug.println(3, "No emulator key code for MIDP code {0}", midpKeyCode);
            throw new IllegalArgumentException("No key matching MIDP code " +
                                               midpKeyCode);
        }

	int code = i.intValue();

	debug.println(3, "MIDP key code {0} -> emulator code {1}",
                      midpKeyCode, code);

	return code;
    }

    // throws IllegalArgumentException if mapping does not exist
    public int getMIDPCodeForHandlerCode(int keyCode) {
	// Searches base, shift and alt in turn and returns the first match.
	return getMIDPCodeForHandlerCodeImpl(keyCode, KEY_MAPPINGS);
    }

    // throws IllegalArgumentException if mapping does not exist
    public int getMIDPCodeForHandlerCodeCurrentMapping(int keyCode) {
	// Searches only the current layer, so a key that has a MIDP code only in another layer throws
	// here.
	return getMIDPCodeForHandlerCodeImpl(
            keyCode, new KeyMapping[] { getKeyMapping() });
    }

    public int getMIDPCodeForHandlerCodeImpl(
            int keyCode, KeyMapping[] list) {

	// Local helper; 0 means "not found", which never collides with a match because 0 is not among
	// midpKeyCodes.
	class MIDPCodeFinder {

	    int search(KeyMapping map, int keyCode) {

		Key k = map.getKeyForCode(keyCode);
		if (k instanceof CharacterKey) {
		    int code = ((CharacterKey)k).getChar();
		    // Only codes in midpKeyCodes count: digits, '*', '#' and the negative codes, so a
		    // letter such as 97 returns 0. The binary search relies on the sort done in
		    // semcInitKeyNames.
		    if ( Arrays.binarySearch(midpKeyCodes, code) >= 0) {
			return code;    
		    }

		}
		return 0;
	    }

	    int search(KeyMapping[] list, int keyCode) {
		for (int i=0; i < list.length; i++) {
		    KeyMapping map = list[i];
		    int code = search(map, keyCode);
		    if (code != 0) {
			return code;
		    }
		}
		return 0;
	    }
	}

        int code = new MIDPCodeFinder().search(list, keyCode); 
	if (code == 0) {
	    debug.println(3, "No MIDP key code for emulator code {0}",
                          keyCode);
	    throw new IllegalArgumentException("Key code " + keyCode + 
					       " has no equivalent in MIDP");
	}

	debug.println(3, "Emulator key code {0} -> MIDP code {1}",
                      keyCode, code);

	return code;
    }

    /**
     * Static and created on first call, so it is shared by every handler instance and bound to the
     * instance that first called injectEndEvent.
     */
    private static CharacterKey endKey;

    public void injectEndEvent() {
        if (endKey == null) {
	    endKey = new CharacterKey(KEY_END, KEY_CODE_END);
	}
        // Queues only a release with code 13; no press event is sent.
        endKey.release();
    }
}
