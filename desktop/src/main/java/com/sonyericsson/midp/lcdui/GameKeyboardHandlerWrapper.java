/*
 * Wraps another MIDPKeyboardHandler, chosen by the class name in the device property
 * keyboard.gamehandler.delegate, and adds its own mapping between game actions and key codes. The
 * constructor loads the delegate first. Then, for each of nine game actions, it reads a
 * space-separated list of key names from a game.* property or a built-in default. It turns each
 * name into a key code through the delegate and fills two tables: action to key codes, and key
 * code to action. The two game-action lookups answer from these tables, keyRepeated and
 * injectEndEvent act on their own, and the remaining handler methods forward to the delegate.
 */
package com.sonyericsson.midp.lcdui;

import com.sun.kvem.Device;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.MIDPKeyboardHandler;

import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class GameKeyboardHandlerWrapper implements MIDPKeyboardHandler
{
	private static final Debug debug = Debug.create(GameKeyboardHandlerWrapper.class);

	public static final String PROP_DELEGATE_IMPLEMENTATION = "keyboard.gamehandler.delegate";
	protected static final int GAME_KEY_NONE  = 0;
	protected static final int GAME_KEY_UP    = 1;
	protected static final int GAME_KEY_LEFT  = 2;
	protected static final int GAME_KEY_RIGHT = 5;
	protected static final int GAME_KEY_DOWN  = 6;
	protected static final int GAME_KEY_FIRE  = 8;
	protected static final int GAME_KEY_A     = 9;
	protected static final int GAME_KEY_B     = 10;
	protected static final int GAME_KEY_C     = 11;
	protected static final int GAME_KEY_D     = 12;

	protected static final String GAME_KEY_NAME_UP = "up";
	protected static final String GAME_KEY_NAME_DOWN = "down";
	protected static final String GAME_KEY_NAME_LEFT = "left";
	protected static final String GAME_KEY_NAME_RIGHT = "right";
	protected static final String GAME_KEY_NAME_FIRE = "select";
	protected static final String GAME_KEY_NAME_A = "a";
	protected static final String GAME_KEY_NAME_B = "b";
	protected static final String GAME_KEY_NAME_C = "c";
	protected static final String GAME_KEY_NAME_D = "d";

//	Prefix for all game key bindings.
	protected static final String PROP_GAME_KEY_PREFIX = "game.";

//	Game key name for each game action code
	protected static final String[] ACTION_NAME_MAPPING =
	{
		"",   GAME_KEY_NAME_UP,    GAME_KEY_NAME_LEFT, "", "",
		GAME_KEY_NAME_RIGHT, GAME_KEY_NAME_DOWN, "",  GAME_KEY_NAME_FIRE,
		GAME_KEY_NAME_A,     GAME_KEY_NAME_B,    GAME_KEY_NAME_C, GAME_KEY_NAME_D
	};

	/**
	 * Default key names per game action, indexed by action code in step with ACTION_NAME_MAPPING;
	 * the empty entries sit at codes that have no game action. Several names in one entry, such as
	 * "UP 2", bind several keys to that action.
	 */
	protected static final String[] DEFAULT_GAME_KEY_SETTINGS =
	{
		"",   "UP 2",    "LEFT 4", "", "",
		"RIGHT 6", "DOWN 8", "",  "SELECT 5",
		"7",     "9",    "ASTERISK",  "POUND"
	};

	protected MIDPKeyboardHandler m_delegateHandler;

	/**
	 * Maps an action code to an Integer[] of key codes, kept in setting order with duplicates
	 * removed.
	 */
	protected TreeMap m_actionKeyTable = new TreeMap();
	/**
	 * Maps a key code back to an action code, the reverse of m_actionKeyTable.
	 */
	protected TreeMap m_keyActionTable = new TreeMap();

	public GameKeyboardHandlerWrapper()
	{
		String delegateClassName = Device.getProperty(PROP_DELEGATE_IMPLEMENTATION);
		try
		{
			// On any failure here a message is printed and construction then fails.
			m_delegateHandler = (MIDPKeyboardHandler) Class.forName(delegateClassName).newInstance();
		}
		catch (ClassNotFoundException ex)
		{
			ex.printStackTrace();
			System.err.println("com.sonyericsson.midp.lcdui.GameKeyboardHandlerWrapper"
				+ " could not find class "
				+ delegateClassName
				+ ", check your " + PROP_DELEGATE_IMPLEMENTATION
				+ " setting");
		}
		catch (InstantiationException ex)
		{
			ex.printStackTrace();
			System.err.println("com.sonyericsson.midp.lcdui.GameKeyboardHandlerWrapper"
				+ " could not instantiate "
				+ delegateClassName
				+ ", check your " + PROP_DELEGATE_IMPLEMENTATION
				+ " setting");
		}
		catch (IllegalAccessException ex)
		{
			ex.printStackTrace();
			System.err.println("com.sonyericsson.midp.lcdui.GameKeyboardHandlerWrapper"
				+ " could not access "
				+ delegateClassName
				+ ", check your " + PROP_DELEGATE_IMPLEMENTATION
				+ " setting");
		}
		if (m_delegateHandler == null)
		{
			throw new IllegalStateException("com.sonyericsson.midp.lcdui.GameKeyboardHandlerWrapper"
				+ " could not load delegate " + delegateClassName
				+ ", check your " + PROP_DELEGATE_IMPLEMENTATION + " setting");
		}

		int[] gameActions =
		{
			GAME_KEY_UP,
			GAME_KEY_DOWN,
			GAME_KEY_LEFT,
			GAME_KEY_RIGHT,
			GAME_KEY_FIRE,
			GAME_KEY_A,
			GAME_KEY_B,
			GAME_KEY_C,
			GAME_KEY_D
		};
		for (int i = 0; i < gameActions.length; i++)
		{
			Integer action = new Integer(gameActions[i]);
			String userDefinedGameKeySetting = getUserDefinedGameKeySetting(gameActions[i]);

			Integer[] keys = getUserDefinedKeyCodes(userDefinedGameKeySetting);
			m_actionKeyTable.put(action, keys);
			for (int j = 0; j < keys.length; j++)
			{
				// A key code listed under two actions maps to the one that comes later in
				// gameActions, since put replaces the earlier entry; for example, if game.A also
				// listed UP, the UP key would report GAME_KEY_A.
				m_keyActionTable.put(keys[j], action);
			}
		}
	}

	public void injectEndEvent()
	{
		// do nothing
	}

	public int getKeyCodeForGameAction(int gameAction)
	{
		// The first key of the setting is returned. An unknown action throws, and so does an
		// action whose setting has no names and therefore yields an empty array.
		Integer[] keys = (Integer[]) m_actionKeyTable.get(new Integer(gameAction));
		if ((keys == null) || (keys.length == 0))
		{
			throw new IllegalArgumentException("No such game action " + gameAction);
		}
		return keys[0].intValue();
	}

	public int getGameActionForKeyCode(int keyCode)
	{
		Integer action = (Integer) m_keyActionTable.get(new Integer(keyCode));
		// A key bound to no action gives GAME_KEY_NONE (0).
		if (action == null)
		{
			return GAME_KEY_NONE;
		}
		return action.intValue();
	}

	public boolean keyRepeated(int handlerCode, InputEvent event)
	{
		// Repeats are reported as handled without consulting the delegate.
		return true;
	}

	protected Integer[] getUserDefinedKeyCodes(String gameKeySetting)
	{
		// Tokens are split on spaces; an empty or all-space setting gives an empty array.
		StringTokenizer st = new StringTokenizer(gameKeySetting, " ");
		ArrayList codes;
		for (codes = new ArrayList(); st.hasMoreTokens();)
		{
			String keyName = st.nextToken();
			Integer keyCode = new Integer(getKeyCode(keyName));
			// Integer equality is used here, so a repeated name, or two names with the same code,
			// adds the code once and keeps its first position.
			if (!codes.contains(keyCode))
			{
				codes.add(keyCode);
			}
		}
		return (Integer[]) codes.toArray(new Integer[codes.size()]);
	}

	protected String getUserDefinedGameKeySetting(int action)
	{
		// The action code indexes both arrays directly, and the constructor passes only its nine
		// listed codes; code 8, for example, gives "select", property game.SELECT, and default
		// "SELECT 5".
		String userProp = ACTION_NAME_MAPPING[action].toUpperCase();
		String gameKeySetting = Device.getProperty(PROP_GAME_KEY_PREFIX + userProp,
												   DEFAULT_GAME_KEY_SETTINGS[action]);
		return gameKeySetting;
	}

	/**
	 * From here on, each method forwards unchanged to the delegate.
	 */
	public int getHandlerCodeForMIDPCode(int midpKeyCode)
	{
		return m_delegateHandler.getHandlerCodeForMIDPCode(midpKeyCode);
	}

	public int getKeyCode(String keyName)
	{
		return m_delegateHandler.getKeyCode(keyName);
	}

	public String getInputMethodHandlerClassName()
	{
		return m_delegateHandler.getInputMethodHandlerClassName();
	}

	public String getKeyName(int handlerCode)
	{
		return m_delegateHandler.getKeyName(handlerCode);
	}

	public String[] getKeyNames()
	{
		return m_delegateHandler.getKeyNames();
	}

	public int getMIDPCodeForHandlerCode(int handlerCode)
	{
		return m_delegateHandler.getMIDPCodeForHandlerCode(handlerCode);
	}

	public int getSystemKeyForKeyCode(int handlerCode)
	{
		return m_delegateHandler.getSystemKeyForKeyCode(handlerCode);
	}

	public boolean keyPressed(int handlerCode, InputEvent event)
	{
		return m_delegateHandler.keyPressed(handlerCode, event);
	}

	public boolean keyReleased(int handlerCode, InputEvent event)
	{
		return m_delegateHandler.keyReleased(handlerCode, event);
	}

	public boolean keyTyped(char keyChar, InputEvent event)
	{
		return m_delegateHandler.keyTyped(keyChar, event);
	}
}
