/*
 * Ties game data changes to a Bluetooth manager's lifecycle. activate registers a game listener
 * and then starts the manager, and deactivate removes the listener and then exits. Game changes
 * and new connections both go through gameChanged. One shared instance is handed out through
 * initInstance and getInstance.
 */
package com.cynetor.stadium.data;

import android.content.Context;

import com.cynetor.stadium.R;

public class GameServer extends BluetoothManager implements AppActivity {

	protected static GameServer g_Instance = null;

	Game.Listener m_DataListener;	

	public GameServer(Context context) {
		// The base manager is named with the app_name string resource.
		super(context.getResources().getString(R.string.app_name));
		m_DataListener = new Game.Listener() {
			@Override
			public void onGameChanged() {
				gameChanged();
			}
		};
	}

	@Override
	protected void exit() {
		super.exit();
	}

	@Override
	public void activate() {
		Game g = Game.getInstance();
		g.addListener(m_DataListener);

		start();
	}

	@Override
	public void deactivate() {
		Game g = Game.getInstance();
		g.removeListener(m_DataListener);

		exit();
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void refresh() {

	}

	@Override
	public void clear() {

	}

	@Override
	public void onLowMemory() {

	}

	private void gameChanged() {
	}

	@Override
	public void onConnect() {
		// A new connection is handled the same way as a game change.
		gameChanged();			
	}

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onMessage(byte[] data) {
	}

	@Override
	public void onDisconnect(int code, String reason) {
	}

	@Override
	public void onPong(String message) {

	}

	/**
	 * Replaces any earlier instance, and getInstance returns null until this runs or after
	 * clearInstance.
	 */
	public static GameServer initInstance(Context context) {
		g_Instance = new GameServer(context);
		return g_Instance;
	}

	public static void clearInstance() {
		g_Instance = null;
	}

	public static GameServer getInstance() {
		return g_Instance;
	}
}
