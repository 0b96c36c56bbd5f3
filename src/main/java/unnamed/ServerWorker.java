/*
 * Runs requests to a game server on a background thread, one task at a time, and applies each
 * outcome to the canvas's screens and to this object's session fields. A public request method
 * stores its arguments in params, often sets a busy flag on a screen, and calls startTask, which
 * starts a thread that enters run and dispatches on action to a do* method. Each do* method writes
 * a binary body into requestBuffer, posts it over an HttpConnection, and reads a result code, then
 * a status code, then the payload. It then calls acquireLock to wait for the canvas to pause
 * before it touches shared state, and shows errors through messageBox. The room and world tasks
 * also have an offline path for SESSION_NONE that edits local data with no network call.
 */
package unnamed;

import app.MainCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerWorker implements Runnable {
    /**
     * Result codes are read first in every reply; codes 1 to 3 carry a server message, and
     * RESULT_FAILED is also set locally whenever connecting or reading throws.
     */
    private static final int RESULT_OK = 0;
    /**
     * Status codes are read only after RESULT_OK; STATUS_FAILED is followed by a message string.
     */
    private static final int STATUS_DONE = 10;
    private static final int STATUS_FAILED = 11;
    private static final int RESULT_FAILED = 100;

    /**
     * Selects the do* branch: SESSION_NONE runs room tasks locally, and SESSION_SERVER talks to
     * the server.
     */
    public static final int SESSION_NONE = -1;
    public static final int SESSION_SERVER = 0;

    /**
     * Task codes only act as switch keys in run; TASK_IDLE means no task owns the worker, and the
     * guarded request methods refuse to start while action is anything else.
     */
    public static final int TASK_IDLE = 0;
    public static final int TASK_REQUEST_STATUS = 10;
    public static final int TASK_LOGIN = 11;
    public static final int TASK_LOGOUT = 12;
    public static final int TASK_FETCH_LIST = 13;
    public static final int TASK_SEND_MESSAGE = 14;
    public static final int TASK_REGISTER = 15;
    public static final int TASK_FETCH_ROOMS = 16;
    public static final int TASK_FETCH_PLAYERS = 17;
    public static final int TASK_CREATE_ROOM = 1;
    public static final int TASK_ROOM_ADMIN = 3;
    public static final int TASK_ROOM_PLAYERS = 2;
    public static final int TASK_JOIN_ROOM = 5;
    public static final int TASK_EXIT_ROOM = 4;
    public static final int TASK_LOAD_WORLD = 6;

    /**
     * Holds the request body that writeString and writeInt build up; startTask resets it and
     * sendPost empties it once it has been sent.
     */
    private ByteArrayOutputStream requestBuffer;
    private DataOutputStream requestOut;

    public MainCanvas canvas;
    public int sessionState;
    public int lastResult;
    public ServerConfig server;
    public Profile account;
    /**
     * Appended to request URLs as the sid parameter; it is set by a successful login and cleared
     * by a successful logout.
     */
    public String sessionId;
    /**
     * Sent as the mid parameter when fetching or sending messages, and advanced to the cursor the
     * server returns whenever new messages arrive.
     */
    public int messageCursor;
    public String roomName;
    public String roomKey;
    public boolean isAdmin;
    public int action;

    /**
     * Positional arguments for the current task, read back by elementAt in the matching do* method
     * in the same order the request method added them.
     */
    private Vector params;
    /**
     * The thread that owns the current task; once it is nulled or replaced, an older thread still
     * running sees the mismatch and drops its results.
     */
    private Thread worker;

    // Waits until the canvas has paused before the worker touches shared state.
    private boolean acquireLock() {
	// Only the owning thread may pause the canvas, so a superseded thread returns false before it
	// asks for a pause.
	if (worker != Thread.currentThread()) {
	    return false;
	}
	// Raising interruptCount asks the canvas to pause; the loop then polls every 10 ms until the
	// canvas reports interrupted.
	canvas.interruptCount++;
	while (!canvas.interrupted) {
	    try {
		Thread.sleep(10L);
	    } catch (InterruptedException ignored) {
	    }
	}
	// The task may have been cancelled or replaced during the wait, so the pause request just
	// taken is handed back and the caller discards its results.
	if (worker != Thread.currentThread()) {
	    releaseLock();
	    return false;
	}
	return true;
    }

    /**
     * Gives back one pause request without letting the count go below zero; only when no requests
     * remain is interrupted cleared so the canvas can run again, followed by a short 10 ms sleep.
     */
    private void releaseLock() {
	if (canvas.interruptCount > 0) {
	    canvas.interruptCount--;
	}
	if (canvas.interruptCount == 0) {
	    canvas.interrupted = false;
	    try {
		Thread.sleep(10L); return;
	    } catch (InterruptedException ignored) {
		return;
	    }
	}
    }

    /**
     * Clears any leftover request bytes and sets action before the thread starts, so run reads the
     * new task code; replacing worker makes any earlier thread still running treat itself as
     * superseded.
     */
    private void startTask(int action) {
	requestBuffer.reset();
	this.worker = null;
	this.action = action;
	this.worker = new Thread(this);
	this.worker.start();
    }

    /**
     * Starts offline (-1 is SESSION_NONE) with no server, no session id and empty room fields.
     */
    public ServerWorker(MainCanvas canvas) {
	roomName = "";
	roomKey = "";
	isAdmin = false;
	sessionState = -1;
	this.canvas = canvas;
	action = TASK_IDLE;
	params = new Vector();
	server = null;
	worker = null;
	sessionId = "";
	requestBuffer = new ByteArrayOutputStream();
	requestOut = new DataOutputStream(requestBuffer);
    }

    /**
     * Runs on the thread made by startTask; a thread that is no longer the worker returns at once
     * without doing anything.
     */
    public final void run() {
	if (worker != Thread.currentThread()) {
	    return;
	}
	boolean finished = false;
	switch (action) {
	    case TASK_IDLE:
		return;
	    case TASK_REQUEST_STATUS:
		finished = doGetStatus();
		// The connect screen's connecting flag is cleared here, and not in doGetStatus, so it is
		// reset even when the status task fails before the lock.
		if (worker == Thread.currentThread() && canvas.connectScreen != null) canvas.connectScreen.connecting = false;
		break;
	    case TASK_LOGIN:
		finished = doLogin();
		break;
	    case TASK_LOGOUT:
		finished = doLogout();
		break;
	    case TASK_FETCH_LIST:
		finished = doFetchList();
		break;
	    case TASK_SEND_MESSAGE:
		finished = doSendMessage();
		break;
	    case TASK_REGISTER:
		finished = doRegister();
		break;
	    case TASK_FETCH_ROOMS:
		finished = doFetchRooms();
		break;
	    case TASK_FETCH_PLAYERS:
		finished = doFetchPlayers();
		break;
	    case TASK_CREATE_ROOM:
		finished = doCreateRoom();
		break;
	    case TASK_EXIT_ROOM:
		finished = doExitRoom();
		break;
	    case TASK_JOIN_ROOM:
		finished = doJoinRoom();
		break;
	    case TASK_ROOM_ADMIN:
		finished = doRoomAdmin();
		break;
	    case TASK_ROOM_PLAYERS:
		finished = doRoomPlayers();
		break;
	    case TASK_LOAD_WORLD:
		finished = doLoadWorld();
		break;
	    default:
		break;
	}
	// Only the owning thread resets the task, so a superseded thread cannot wipe the params or
	// action of the task that replaced it.
	if (worker == Thread.currentThread()) resetTask();
	// Every do* method returns true only after acquireLock has succeeded, so the pause it holds is
	// released exactly once here; a false return means no pause is held.
	if (finished) {
	    releaseLock();
	}
    }

    /**
     * Marks the worker idle and empties params; nulling worker also makes any thread still in a
     * do* method drop its results.
     */
    private void resetTask() {
	worker = null;
	action = TASK_IDLE;
	params.removeAllElements();
    }

    /**
     * Abandons the current task while its thread keeps running; that thread finds it is no longer
     * the worker at acquireLock and discards what it read.
     */
    public final void cancel() {
	worker = null;
	action = TASK_IDLE;
    }

    /**
     * Drops the chosen server and returns to offline mode, leaving sessionId, account and the room
     * fields as they are.
     */
    public final boolean reset() {
	server = null;
	sessionState = SESSION_NONE;
	return true;
    }

    /**
     * Has no idle guard, so it replaces any running task; params become [mode, config], and only
     * mode 0 contacts the server in doGetStatus.
     */
    public final boolean ping(int mode, Object param) {
	params.removeAllElements();
	params.addElement(new Integer(mode));
	params.addElement(param);
	canvas.connectScreen.connecting = true;
	startTask(TASK_REQUEST_STATUS);
	return true;
    }

    /**
     * The profile editor stays busy until doLogin clears the flag under the lock, whether the
     * login succeeds or fails.
     */
    public final boolean login(Profile profile) {
	params.removeAllElements();
	params.addElement(profile);
	canvas.profileEditor.busy = true;
	startTask(TASK_LOGIN);
	return true;
    }

    public final boolean logout() {
	startTask(TASK_LOGOUT);
	return true;
    }

    /**
     * The briefing screen's busy flag is cleared by doRegister once it holds the lock.
     */
    public final boolean register(RegistrationInfo info) {
	params.removeAllElements();
	params.addElement(info);
	canvas.briefingScreen.busy = true;
	startTask(TASK_REGISTER);
	return true;
    }

    /**
     * Returns false instead of preempting when another task is running, so a periodic refresh
     * cannot cut off a user action.
     */
    public final boolean requestList() {
	if (action != TASK_IDLE) return false;
	startTask(TASK_FETCH_LIST);
	return true;
    }

    /**
     * Has no idle guard, so sending a message replaces any running task.
     */
    public final boolean sendMessage(String text) {
	params.removeAllElements();
	params.addElement(text);
	startTask(TASK_SEND_MESSAGE);
	return true;
    }

    /**
     * The loadingRooms flag is cleared by doFetchRooms after the reply, on success or failure.
     */
    public final boolean requestRooms() {
	if (action != TASK_IDLE) return false;
	canvas.buildMenu.loadingRooms = true;
	startTask(TASK_FETCH_ROOMS);
	return true;
    }

    public final boolean loadPlayers() {
	if (action != TASK_IDLE) return false;
	canvas.playersMenu.waiting = true;
	startTask(TASK_FETCH_PLAYERS);
	return true;
    }

    /**
     * Params become [mapName, settings]; the online branch of doCreateRoom sends the settings'
     * name, key, mode and limit.
     */
    public final boolean createRoom(String mapName, RoomSettings settings) {
	if (action != TASK_IDLE) return false;
	params.removeAllElements();
	params.addElement(mapName);
	params.addElement(settings);
	startTask(TASK_CREATE_ROOM);
	return true;
    }

    /**
     * Captures roomName at call time as the room to leave; it is not idle-guarded.
     */
    public final boolean exitRoom() {
	params.removeAllElements();
	params.addElement(roomName);
	startTask(TASK_EXIT_ROOM);
	return true;
    }

    public final boolean joinRoom(String name, String key) {
	if (action != TASK_IDLE) return false;
	params.removeAllElements();
	params.addElement(name);
	params.addElement(key);
	startTask(TASK_JOIN_ROOM);
	return true;
    }

    /**
     * A pending room-players refresh is dropped so the admin change can go out, while any other
     * running task makes this return false. The params layout depends on mode: 0 adds slot and
     * state, 1 adds race and colour, 2 adds slot, race and colour, and other modes add nothing.
     * For example, applyChange(2, 3, 1, 4) stores [2, 3, 1, 4].
     */
    public final boolean applyChange(int mode, int slot, int stateOrRace, int colour) {
	if (action == TASK_ROOM_PLAYERS) resetTask();
	if (action != TASK_IDLE) return false;
	canvas.lobbyScreen.busy = true;
	params.removeAllElements();
	params.addElement(new Integer(mode));
	if (mode == 0) {
	    params.addElement(new Integer(slot));
	    params.addElement(new Integer(stateOrRace));
	} else if (mode == 1) {
	    params.addElement(new Integer(stateOrRace));
	    params.addElement(new Integer(colour));
	} else if (mode == 2) {
	    params.addElement(new Integer(slot));
	    params.addElement(new Integer(stateOrRace));
	    params.addElement(new Integer(colour));
	}
	startTask(TASK_ROOM_ADMIN);
	return true;
    }

    public final boolean requestRoomPlayers() {
	if (action != TASK_IDLE) return false;
	startTask(TASK_ROOM_PLAYERS);
	return true;
    }

    /**
     * Like applyChange, this preempts only a room-players refresh before starting the world load.
     */
    public final boolean startMission() {
	if (action == TASK_ROOM_PLAYERS) resetTask();
	if (action != TASK_IDLE) return false;
	startTask(TASK_LOAD_WORLD);
	return true;
    }

    /**
     * Spins with yield until action returns to TASK_IDLE, which happens when the worker reaches
     * resetTask or cancel is called, then returns the result of releasing the map loader.
     */
    public final boolean close() {
	while (action != TASK_IDLE) {
	    Thread.yield();
	}
	server = null;
	return canvas.mapLoader.release();
    }

    /**
     * Only slots of type 2 can belong to the local player. Offline, any such slot counts; online,
     * the slot's description must equal the logged-in account name, and without an account the
     * answer is false.
     */
    public final boolean isOwnSlot(Setting setting) {
	if (setting.type != 2) return false;
	if (sessionState == SESSION_NONE) return true;
	if (sessionState == SESSION_SERVER) {
	    if (account == null) return false;
	    return setting.description.equals(account.name);
	}
	return false;
    }

    /**
     * Only mode 0 makes a request; any other mode leaves finished false, so the outcome is
     * reported as RESULT_FAILED.
     */
    private boolean doGetStatus() {
	int mode = ((Integer) params.elementAt(0)).intValue();
	ServerConfig config = (ServerConfig) params.elementAt(1);
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = 0;
	int detail = -1;
	TextHolder holder = new TextHolder();
	switch (mode) {
	    case 0:
		ServerConnection conn = new ServerConnection();
		try {
		    // When config.status is 5, the plain server URL is asked for a text that is shown to
		    // the user. Otherwise the do=status query returns a status int, and for statuses 1 to
		    // 4 one more int that becomes config.ping. For example, the reply 0, 2, 150 sets
		    // status 2 and ping 150, while any other status leaves ping at -1.
		    if (config.status == 5) {
			openConnection(config.url, conn);
			openInput(conn);
			if ((result = readResultCode(conn, holder)) == RESULT_OK) {
			    holder.text = conn.input.readUTF();
			}
		    } else {
			openConnection(config.url + "&do=status", conn);
			openInput(conn);
			if ((result = readResultCode(conn, holder)) == RESULT_OK) {
			    switch (status = conn.input.readInt()) {
				case 1:
				case 2:
				case 3:
				case 4:
				    detail = conn.input.readInt();
				    break;
			    }
			}
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		// The connection is closed on every path, including after an exception, before the worker
		// waits for the canvas.
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock()) return false;
	lastResult = finished == false ? RESULT_FAILED : result;
	// On an error the message has already been shown and config keeps its old status and ping.
	if (!reportResultError(lastResult, holder)) return true;
	if (config.status == 5) {
	    canvas.messageBox.show("Server info:", holder.text);
	} else {
	    config.status = status;
	    config.ping = detail;
	}
	return true;
    }

    /**
     * Registers a new account on the current server; only SESSION_SERVER sends anything, and any
     * other state shows the no-connection message.
     */
    private boolean doRegister() {
	int state = sessionState;
	ServerConfig config = server;
	RegistrationInfo info = (RegistrationInfo) params.elementAt(0);
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	switch (state) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(config.url + "&do=reg", conn);
		    // The field order forms the request body and must match what the server reads; the
		    // country index is checked before it is used, and an out-of-range index throws and
		    // ends up as RESULT_FAILED.
		    writeString(info.login);
		    writeString(info.password);
		    if (info.countryIndex < 0 || info.countryIndex >= RegistrationInfo.countryCodes.length) throw new IOException();
		    writeString(RegistrationInfo.countryCodes[info.countryIndex]);
		    writeString(info.answer);
		    writeString(info.email);
		    writeString(info.phone);
		    writeString(info.nickname);
		    sendPost(conn);
		    openInput(conn);
		    if ((result = readResultCode(conn, holder)) == RESULT_OK
			    && (status = readStatusCode(conn, holder)) == STATUS_DONE) {
			// After STATUS_DONE the server sends a text that is later shown in the success box.
			holder.text = conn.input.readUTF();
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock()) return false;
	canvas.briefingScreen.busy = false;
	if (finished == false) {
	    canvas.messageBox.show("Can't connect to server", "No connection to server");
	    lastResult = RESULT_FAILED;
	    return true;
	} else {
	    lastResult = result;
	    if (reportResultError(lastResult, holder) && reportStatusError(status, holder)) {
		// On success the new login is saved as the first stored profile and the user is moved from
		// the briefing screen to the profile editor.
		Profile profile = new Profile(info.login, info.password);
		canvas.profileStore.profiles.insertElementAt(profile, 0);
		canvas.profileStore.saveProfiles();
		canvas.briefingScreen.close();
		canvas.showProfileEditor();
		canvas.messageBox.show("Profile added successfully", holder.text);
	    }
	}
	return true;
    }

    /**
     * Logs in with the given profile; the new session id is read only after both RESULT_OK and
     * STATUS_DONE.
     */
    private boolean doLogin() {
	int state = sessionState;
	ServerConfig config = server;
	Profile profile = (Profile) params.elementAt(0);
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	String newSessionId = new String();
	switch (state) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(config.url + "&login", conn);
		    writeString(profile.name);
		    writeString(profile.password);
		    sendPost(conn);
		    openInput(conn);
		    if ((result = readResultCode(conn, holder)) == RESULT_OK
			    && (status = readStatusCode(conn, holder)) == STATUS_DONE) {
			newSessionId = conn.input.readUTF();
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock()) return false;
	canvas.profileEditor.busy = false;
	if (finished == false) {
	    canvas.messageBox.show("Can't connect to server", "No connection to server");
	    lastResult = RESULT_FAILED;
	    return true;
	}
	lastResult = result;
	// Session fields are committed only after both checks pass. messageCursor goes back to 0 so
	// the next list fetch starts from the beginning.
	if (reportResultError(lastResult, holder) && reportStatusError(status, holder)) {
	    sessionId = newSessionId;
	    server = config;
	    account = profile;
	    sessionState = state;
	    messageCursor = 0;
	    canvas.showGameplayScreen();
	}
	return true;
    }

    /**
     * Sends the session id in the URL with an empty POST body, because startTask has just reset
     * the buffer.
     */
    private boolean doLogout() {
	int state = sessionState;
	ServerConfig config = server;
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	switch (state) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(config.url + "&logout" + "&sid=" + sessionId, conn);
		    sendPost(conn);
		    openInput(conn);
		    result = readResultCode(conn, holder);
		    // The status is read only after RESULT_OK; on any other result reportResultError fails
		    // first, so the preset STATUS_FAILED is never shown.
		    if (result == RESULT_OK)
			status = readStatusCode(conn, holder);
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock()) return false;
	if (finished == false) {
	    canvas.messageBox.show("No connection to server", "Logout from server failed");
	    lastResult = RESULT_FAILED;
	    return true;
	} else {
	    lastResult = result;
	    // Session and room fields are cleared only when the server confirms; sessionState is left
	    // unchanged.
	    if (reportResultError(lastResult, holder) && reportStatusError(status, holder)) {
		roomName = "";
		roomKey = "";
		isAdmin = false;
		sessionId = "";
		server = null;
		account = null;
		messageCursor = 0;
	    }
	}
	return true;
    }

    /**
     * Fetches messages newer than messageCursor.
     */
    private boolean doFetchList() {
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	Vector messages = new Vector();
	int newCursor = 0;
	switch (sessionState) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(server.url + "&do=alist" + "&mid=" + messageCursor + "&sid=" + sessionId, conn);
		    openInput(conn);
		    if ((result = readResultCode(conn, holder)) == RESULT_OK
			    && (status = readStatusCode(conn, holder)) == STATUS_DONE) {
			int count;
			// The reply is a count; a positive count is followed by the new cursor and then that
			// many strings, while zero or a negative count reads nothing more.
			if ((count = conn.input.readInt()) < 0) {
			    lastResult = RESULT_FAILED;
			} else if (count > 0) {
			    newCursor = conn.input.readInt();
			    for (int i = 0; i < count; i++) {
				messages.addElement(conn.input.readUTF());
			    }
			}
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock())
	    return false;
	if (finished == false) {
	    canvas.messageBox.show("Can't connect to server", "No connection to server");
	    lastResult = RESULT_FAILED;
	    return true;
	}
	lastResult = result;
	// New messages are applied only when at least one arrived. For example, with cursor 5 and the
	// reply 2, 7, "a", "b", two lines are added and the cursor becomes 7; an empty reply keeps the
	// cursor.
	if (reportResultError(result, holder) && reportStatusError(status, holder)
		&& messages.size() > 0) {
	    canvas.gameplayScreen.addMessages(messages);
	    messageCursor = newCursor;
	}
	return true;
    }

    /**
     * Posts one chat line and reads back new messages in the same shape as doFetchList.
     */
    private boolean doSendMessage() {
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	Vector messages = new Vector();
	int newCursor = 0;
	String message = (String) params.elementAt(0);
	switch (sessionState) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(server.url + "&do=msend" + "&mid=" + messageCursor + "&sid=" + sessionId, conn);
		    writeString(message);
		    sendPost(conn);
		    openInput(conn);
		    if ((result = readResultCode(conn, holder)) == RESULT_OK
			    && (status = readStatusCode(conn, holder)) == STATUS_DONE) {
			int count;
			if ((count = conn.input.readInt()) < 0) {
			    lastResult = RESULT_FAILED;
			} else if (count > 0) {
			    newCursor = conn.input.readInt();
			    for (int i = 0; i < count; i++) {
				messages.addElement(conn.input.readUTF());
			    }
			}
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock())
	    return false;
	if (finished == false) {
	    canvas.messageBox.show("Can't connect to server", "No connection to server");
	    lastResult = RESULT_FAILED;
	    return true;
	}
	lastResult = result;
	// The chat input is cleared only when the reply brought at least one message.
	if (reportResultError(result, holder) && reportStatusError(status, holder)
		&& messages.size() > 0) {
	    canvas.gameplayScreen.chatInput = "";
	    canvas.gameplayScreen.addMessages(messages);
	    messages.removeAllElements();
	    messageCursor = newCursor;
	}
	return true;
    }

    private boolean doFetchRooms() {
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	Vector items = new Vector();
	switch (sessionState) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(server.url + "&do=rooms_list" + "&sid=" + sessionId, conn);
		    openInput(conn);
		    if ((result = readResultCode(conn, holder)) == RESULT_OK
			    && (status = readStatusCode(conn, holder)) == STATUS_DONE) {
			int count;
			if ((count = conn.input.readInt()) < 0) {
			    lastResult = RESULT_FAILED;
			} else if (count > 0) {
			    // Each room record has a label, a string, an int, the max players and the current
			    // players; the middle string and int are read only to keep the stream aligned.
			    for (int i = 0; i < count; i++) {
				Token t = new Token();
				t.label = conn.input.readUTF();
				conn.input.readUTF();
				conn.input.readInt();
				t.maxPlayers = conn.input.readInt();
				t.players = conn.input.readInt();
				items.addElement(t);
			    }
			}
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock())
	    return false;
	// Cleared before the outcome is checked so the menu stops showing the loading state even on
	// failure.
	canvas.buildMenu.loadingRooms = false;
	if (finished == false) {
	    canvas.messageBox.show("Can't connect to server", "No connection to server");
	    lastResult = RESULT_FAILED;
	    return true;
	}
	lastResult = result;
	if (reportResultError(result, holder) && reportStatusError(status, holder)) {
	    canvas.buildMenu.rooms = items;
	    // Both indices are reset to -1 because they pointed into the room list that was just
	    // replaced.
	    canvas.buildMenu.selectedRoom = -1;
	    canvas.buildMenu.cursorRoom = -1;
	}
	return true;
    }

    /**
     * Each player record has a name, a country code and four ints stored as position and size.
     */
    private boolean doFetchPlayers() {
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	Vector items = new Vector();
	switch (sessionState) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(server.url + "&do=players_list" + "&sid=" + sessionId, conn);
		    openInput(conn);
		    if ((result = readResultCode(conn, holder)) == RESULT_OK
			    && (status = readStatusCode(conn, holder)) == STATUS_DONE) {
			int count;
			if ((count = conn.input.readInt()) < 0) {
			    lastResult = RESULT_FAILED;
			} else if (count > 0) {
			    for (int i = 0; i < count; i++) {
				TextItem item = new TextItem();
				item.text = conn.input.readUTF();
				item.countryCode = conn.input.readUTF();
				item.x = conn.input.readInt();
				item.y = conn.input.readInt();
				item.width = conn.input.readInt();
				item.height = conn.input.readInt();
				items.addElement(item);
			    }
			}
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock())
	    return false;
	canvas.playersMenu.waiting = false;
	if (finished == false) {
	    canvas.messageBox.show("Can't connect to server", "No connection to server");
	    lastResult = RESULT_FAILED;
	    return true;
	}
	lastResult = result;
	if (reportResultError(result, holder) && reportStatusError(status, holder)) {
	    canvas.playersMenu.players = items;
	}
	return true;
    }

    /**
     * Online, the room is created on the server first and the map is loaded locally only after the
     * server accepts; offline, the map is loaded and default slots are built.
     */
    private boolean doCreateRoom() {
	ServerConfig config = server;
	String mapName = (String) params.elementAt(0);
	RoomSettings room = (RoomSettings) params.elementAt(1);
	if (sessionState == SESSION_SERVER) {
	    int result = RESULT_FAILED;
	    int status = STATUS_FAILED;
	    TextHolder holder = new TextHolder();
	    Setting[] settings = null;
	    ServerConnection conn = new ServerConnection();
	    try {
		openConnection(config.url + "&do=room_create" + "&sid=" + sessionId, conn);
		writeString(mapName);
		writeString(room.name);
		writeString(room.key);
		writeInt(room.mode);
		writeInt(room.limit);
		sendPost(conn);
		openInput(conn);
		if ((result = readResultCode(conn, holder)) == RESULT_OK
			&& (status = readStatusCode(conn, holder)) == STATUS_DONE) {
		    // The reply carries a slot count followed by that many slot records, parsed by
		    // readSettings.
		    settings = readSettings(conn, conn.input.readInt());
		}
	    } catch (Throwable ignored) {
		result = RESULT_FAILED;
	    }
	    closeConnection(conn);
	    if (!acquireLock())
		return false;
	    lastResult = result;
	    if (reportResultError(result, holder) && reportStatusError(status, holder)) {
		try {
		    // If the map fails to load, the room fields and screen stay unchanged and lastResult
		    // is set to failed, even though the server has already created the room.
		    canvas.gameState.loadMap(mapName);
		} catch (Throwable t) {
		    canvas.messageBox.show("Loading map failed", t.getMessage());
		    lastResult = RESULT_FAILED;
		    return true;
		}
		isAdmin = true;
		roomName = room.name;
		roomKey = room.key;
		canvas.showLobbyScreen();
		// The slots are stored only after the lobby screen has been shown.
		canvas.lobbyScreen.slots = settings;
	    }
	    return true;
	}
	if (sessionState == SESSION_NONE) {
	    // The offline path takes the pause before loading the map because it changes game state
	    // right away.
	    if (!acquireLock())
		return false;
	    try {
		canvas.gameState.loadMap(mapName);
	    } catch (Throwable t) {
		canvas.messageBox.show("Loading map failed", t.getMessage());
		return true;
	    }
	    isAdmin = true;
	    roomName = room.name;
	    roomKey = room.key;
	    canvas.showLobbyScreen();
	    // Offline: one slot per map player, the first one taken by the local player
	    Setting[] settings = new Setting[canvas.gameState.map.slotCount];
	    for (int i = 0; i < settings.length; i++) {
		settings[i] = new Setting();
		settings[i].name = "";
		settings[i].description = "";
		settings[i].type = 1;
		settings[i].race = 0;
		settings[i].color = 0;
	    }
	    // Slot 0 is marked type 2, so isOwnSlot recognises it as the local player's slot while
	    // offline.
	    settings[0].name = "playername";
	    settings[0].description = "PlayerName";
	    settings[0].type = 2;
	    canvas.lobbyScreen.slots = settings;
	    return true;
	}
	return false;
    }

    /**
     * Leaving a room only contacts the server; offline this returns false before the lock, so no
     * state changes.
     */
    private boolean doExitRoom() {
	ServerConfig config = server;
	String name = (String) params.elementAt(0);
	if (sessionState == SESSION_NONE)
	    return false;
	if (sessionState == SESSION_SERVER) {
	    int result = RESULT_FAILED;
	    int status = STATUS_FAILED;
	    TextHolder holder = new TextHolder();
	    ServerConnection conn = new ServerConnection();
	    try {
		openConnection(config.url + "&do=room_exit" + "&sid=" + sessionId, conn);
		writeString(name);
		sendPost(conn);
		openInput(conn);
		result = readResultCode(conn, holder);
		if (result == RESULT_OK)
		    status = readStatusCode(conn, holder);
	    } catch (Throwable ignored) {
		result = RESULT_FAILED;
	    }
	    closeConnection(conn);
	    if (!acquireLock()) return false;
	    lastResult = result;
	    // Room fields are cleared only when the server confirms the exit.
	    if (reportResultError(result, holder) && reportStatusError(status, holder)) {
		roomName = "";
		roomKey = "";
		isAdmin = false;
	    }
	    return true;
	}
	return false;
    }

    /**
     * Joins a named room with its key. The reply gives a map name, two ints that are skipped, a
     * slot count and the slots; the map is loaded before the room fields are set.
     */
    private boolean doJoinRoom() {
	ServerConfig config = server;
	String name = (String) params.elementAt(0);
	String password = (String) params.elementAt(1);
	if (sessionState == SESSION_SERVER) {
	    int result = RESULT_FAILED;
	    int status = STATUS_FAILED;
	    TextHolder holder = new TextHolder();
	    Setting[] settings = null;
	    String mapName = "";
	    ServerConnection conn = new ServerConnection();
	    try {
		openConnection(config.url + "&do=room_join" + "&sid=" + sessionId, conn);
		writeString(name);
		writeString(password);
		sendPost(conn);
		openInput(conn);
		if ((result = readResultCode(conn, holder)) == RESULT_OK
			&& (status = readStatusCode(conn, holder)) == STATUS_DONE) {
		    mapName = conn.input.readUTF();
		    conn.input.readInt();
		    conn.input.readInt();
		    settings = readSettings(conn, conn.input.readInt());
		}
	    } catch (Throwable ignored) {
		result = RESULT_FAILED;
	    }
	    closeConnection(conn);
	    if (!acquireLock())
		return false;
	    lastResult = result;
	    if (reportResultError(result, holder) && reportStatusError(status, holder)) {
		try {
		    canvas.gameState.loadMap(mapName);
		} catch (Throwable t) {
		    canvas.messageBox.show("Loading map failed", t.getMessage());
		    lastResult = RESULT_FAILED;
		    return true;
		}
		// A joined room is never administered by this client, so isAdmin is false, unlike
		// doCreateRoom.
		isAdmin = false;
		roomName = name;
		roomKey = password;
		canvas.showLobbyScreen();
		canvas.lobbyScreen.slots = settings;
	    }
	    return true;
	}
	if (sessionState == SESSION_NONE) {
	    return false;
	}
	return false;
    }

    /**
     * Refreshes the lobby slots by posting roomName and roomKey.
     */
    private boolean doRoomPlayers() {
	int state = sessionState;
	ServerConfig config = server;
	boolean finished = false;
	int result = RESULT_FAILED;
	int status = STATUS_FAILED;
	TextHolder holder = new TextHolder();
	Setting[] settings = null;
	int count = 0;
	switch (state) {
	    case SESSION_SERVER:
		ServerConnection conn = new ServerConnection();
		try {
		    openConnection(config.url + "&do=room_players" + "&sid=" + sessionId, conn);
		    writeString(roomName);
		    writeString(roomKey);
		    sendPost(conn);
		    openInput(conn);
		    // The count is read only after RESULT_OK and STATUS_DONE, and readSettings runs only
		    // for a count of zero or more, so a negative count leaves settings null.
		    if ((result = readResultCode(conn, holder)) == RESULT_OK
			    && (status = readStatusCode(conn, holder)) == STATUS_DONE
			    && (count = conn.input.readInt()) >= 0) {
			settings = readSettings(conn, count);
		    }
		} catch (Throwable ignored) {
		    result = RESULT_FAILED;
		}
		closeConnection(conn);
		finished = true;
		break;
	}
	if (!acquireLock())
	    return false;
	if (finished == false) {
	    canvas.messageBox.show("Can't connect to server",
		    "No connection to server");
	    lastResult = RESULT_FAILED;
	    return true;
	}
	lastResult = result;
	if (reportResultError(result, holder) && reportStatusError(status, holder)) {
	    // A count of -1 tells the canvas the player was removed from the room; otherwise the slot
	    // list is replaced.
	    if (count == -1) {
		canvas.onKicked();
	    } else {
		canvas.lobbyScreen.slots = settings;
	    }
	}
	return true;
    }

    /**
     * Applies a lobby change: online, it posts the mode, room name and key, then the mode-specific
     * ints; offline, it edits the local slot array directly.
     */
    private boolean doRoomAdmin() {
	ServerConfig config = server;
	int mode = ((Integer) params.elementAt(0)).intValue();
	int slot = 0;
	int state = 0;
	int race = 0;
	int colour = 0;
	// Unpacks params in the layout that applyChange chose for each mode.
	if (mode == 0) {
	    slot = ((Integer) params.elementAt(1)).intValue();
	    state = ((Integer) params.elementAt(2)).intValue();
	} else if (mode == 1) {
	    race = ((Integer) params.elementAt(1)).intValue();
	    colour = ((Integer) params.elementAt(2)).intValue();
	} else if (mode == 2) {
	    slot = ((Integer) params.elementAt(1)).intValue();
	    race = ((Integer) params.elementAt(2)).intValue();
	    colour = ((Integer) params.elementAt(3)).intValue();
	}
	if (sessionState == SESSION_SERVER) {
	    int result = RESULT_FAILED;
	    int status = STATUS_FAILED;
	    TextHolder holder = new TextHolder();
	    Setting[] settings = null;
	    int count = 0;
	    ServerConnection conn = new ServerConnection();
	    try {
		openConnection(config.url + "&do=room_admin" + "&sid=" + sessionId, conn);
		writeInt(mode);
		writeString(roomName);
		writeString(roomKey);
		if (mode == 0) {
		    writeInt(slot);
		    writeInt(state);
		} else if (mode == 1) {
		    writeInt(race);
		    writeInt(colour);
		} else if (mode == 2) {
		    writeInt(slot);
		    writeInt(race);
		    writeInt(colour);
		}
		sendPost(conn);
		openInput(conn);
		// The reply uses the same slot-list shape as doRoomPlayers, including -1 for removal from
		// the room.
		if ((result = readResultCode(conn, holder)) == RESULT_OK
			&& (status = readStatusCode(conn, holder)) == STATUS_DONE
			&& (count = conn.input.readInt()) >= 0) {
		    settings = readSettings(conn, count);
		}
	    } catch (Throwable ignored) {
		result = RESULT_FAILED;
	    }
	    closeConnection(conn);
	    if (!acquireLock())
		return false;
	    canvas.lobbyScreen.busy = false;
	    lastResult = result;
	    if (reportResultError(result, holder) && reportStatusError(status, holder)) {
		if (count == -1) {
		    canvas.onKicked();
		} else {
		    canvas.lobbyScreen.slots = settings;
		}
	    }
	    return true;
	}
	if (sessionState == SESSION_NONE) {
	    if (!acquireLock())
		return false;
	    canvas.lobbyScreen.busy = false;
	    Setting[] lobbySettings = canvas.lobbyScreen.slots;
	    // Mode 0 sets the slot's type to the given state and clears its name, description, race
	    // and colour; the slot index is not range-checked here.
	    if (mode == 0) {
		lobbySettings[slot].type = state;
		lobbySettings[slot].color = 0;
		lobbySettings[slot].name = "";
		lobbySettings[slot].description = "";
		lobbySettings[slot].race = 0;
	    } else if (mode == 1) {
		// Mode 1 sets race and colour only on the first slot isOwnSlot accepts, and leaves the
		// rest alone.
		for (int j = 0; j < lobbySettings.length; j++) {
		    if (!isOwnSlot(lobbySettings[j]))
			continue;
		    lobbySettings[j].race = race;
		    lobbySettings[j].color = colour;
		    break;
		}
	    } else if (mode == 2) {
		lobbySettings[slot].race = race;
		lobbySettings[slot].color = colour;
	    }
	    return true;
	}
	return false;
    }

    /**
     * Starts a game only offline; online this returns false without taking the lock.
     */
    private boolean doLoadWorld() {
	if (sessionState == SESSION_SERVER) {
	    return false;
	}
	if (sessionState == SESSION_NONE) {
	    if (!acquireLock())
		return false;
	    // The world is not entered if the map loader rejects the current slot setup.
	    if (!canvas.mapLoader.setupPlayers()) {
		canvas.messageBox.show("Loading map failed", "Wrong players setup");
		return true;
	    }
	    // Select the first player that is present on the map
	    for (int i = 0; i < canvas.gameState.players.length; i++) {
		canvas.gameState.currentPlayer = i;
		if (canvas.gameState.currentPlayer().slot != -1) {
		    break;
		}
	    }
	    canvas.prepareGame();
	    // The lobby and race-select screens are released and nulled before the map screen starts
	    // and its locations are filled in.
	    if (canvas.lobbyScreen != null) {
		canvas.lobbyScreen.release();
		canvas.lobbyScreen = null;
	    }
	    if (canvas.raceSelectScreen != null) {
		canvas.raceSelectScreen.exit();
		canvas.raceSelectScreen = null;
	    }
	    canvas.mapScreen.start();
	    canvas.mapLoader.copyLocations(canvas.mapScreen.locations);
	    canvas.screenState = 4;
	    return true;
	}
	return false;
    }

    /**
     * Opens the HTTP connection. Any IOException is replaced by a plain IOException, so the
     * caller's catch reports RESULT_FAILED.
     */
    private static boolean openConnection(String url, ServerConnection conn) throws IOException {
	try {
	    conn.connection = (HttpConnection) Connector.open(url);
	} catch (IOException ignored) {
	    try {
		if (conn.connection != null) conn.connection.close();
	    } catch (IOException ignored1) {
	    }
	    throw new IOException();
	}
	return true;
    }

    /**
     * A response code other than 200 returns false without opening input. conn.input then stays
     * null, the first read in readResultCode throws, and the caller's Throwable catch turns that
     * into RESULT_FAILED.
     */
    private static boolean openInput(ServerConnection conn) throws IOException {
	try {
	    if (conn.connection.getResponseCode() != 200) {
		return false;
	    }
	    conn.input = conn.connection.openDataInputStream();
	} catch (IOException ignored) {
	    // On failure, whatever was opened is closed before the plain IOException is rethrown.
	    try {
		if (conn.input != null) conn.input.close();
	    } catch (IOException ignored1) {
	    }
	    try {
		if (conn.output != null) conn.output.close();
	    } catch (IOException ignored1) {
	    }
	    try {
		if (conn.connection != null) conn.connection.close();
	    } catch (IOException ignored1) {
	    }
	    throw new IOException();
	}
	return true;
    }

    /**
     * Opens the request body stream; on failure it closes what is open and rethrows a plain
     * IOException.
     */
    private static boolean openOutput(ServerConnection conn) throws IOException {
	try {
	    conn.output = conn.connection.openDataOutputStream();
	} catch (IOException ignored) {
	    try {
		if (conn.input != null) conn.input.close();
	    } catch (IOException ignored1) {
	    }
	    try {
		if (conn.output != null) conn.output.close();
	    } catch (IOException ignored1) {
	    }
	    try {
		if (conn.connection != null) conn.connection.close();
	    } catch (IOException ignored1) {
	    }
	    throw new IOException();
	}
	return true;
    }

    /**
     * Each close is null-checked and its errors are ignored, so it can be called on a connection
     * at any stage; the fields are nulled afterwards.
     */
    private static boolean closeConnection(ServerConnection conn) {
	try {
	    if (conn.input != null) conn.input.close();
	} catch (IOException ignored) {
	}
	try {
	    if (conn.output != null) conn.output.close();
	} catch (IOException ignored) {
	}
	try {
	    if (conn.connection != null) conn.connection.close();
	} catch (IOException ignored) {
	}
	conn.input = null;
	conn.output = null;
	conn.connection = null;
	return true;
    }

    /**
     * Appends a DataOutputStream UTF value, a two-byte length and then the bytes, so "ab" adds 00
     * 02 61 62; it returns false if the write fails.
     */
    private boolean writeString(String value) {
	try {
	    requestOut.writeUTF(value);
	} catch (IOException ignored) {
	    return false;
	}
	return true;
    }

    /**
     * Appends four big-endian bytes; for example, 1 becomes 00 00 00 01.
     */
    private boolean writeInt(int value) {
	try {
	    requestOut.writeInt(value);
	    return true;
	} catch (IOException ignored) {
	    return false;
	}
    }

    /**
     * The method and headers must be set before openOutput, because an HttpConnection accepts
     * request setup only until its output stream is opened.
     */
    private boolean sendPost(ServerConnection conn) throws IOException {
	try {
	    requestOut.flush();
	    conn.connection.setRequestMethod("POST");
	    conn.connection.setRequestProperty("User-Agent",
		    "Profile/MIDP-2.0 Configuration/CLDC-1.0");
	    conn.connection.setRequestProperty("Content-Type",
		    "application/octet-stream");
	    // Content-Length is the buffer size after the flush, so it counts exactly the bytes
	    // written below.
	    conn.connection.setRequestProperty("Content-Length",
		    String.valueOf(requestBuffer.size()));
	    openOutput(conn);
	    conn.output.write(requestBuffer.toByteArray());
	    // The buffer is emptied after sending so the next request starts with an empty body.
	    requestBuffer.reset();
	    return true;
	} catch (IOException ignored) {
	    throw new IOException();
	}
    }

    private static Setting[] readSettings(ServerConnection conn, int count)
	    throws IOException {
	// A negative count throws and becomes RESULT_FAILED in the caller, while zero gives an empty
	// array.
	if (count < 0) {
	    throw new IOException();
	}
	Vector list = new Vector();
	for (int i = 0; i < count; i++) {
	    Setting setting = new Setting();
	    // Each slot record is two strings, name and description, followed by type, race and colour
	    // ints.
	    setting.name = conn.input.readUTF();
	    setting.description = conn.input.readUTF();
	    setting.type = conn.input.readInt();
	    setting.race = conn.input.readInt();
	    setting.color = conn.input.readInt();
	    list.addElement(setting);
	}
	Setting[] settings = new Setting[list.size()];
	list.copyInto(settings);
	return settings;
    }

    /**
     * Reads the leading result int; codes 1 to 3 are followed by a message that goes into holder.
     * For example, the reply 2, "bad" stores "bad" and returns 2, while 0 or any unlisted code
     * reads nothing more.
     */
    private static int readResultCode(ServerConnection conn, TextHolder holder)
	    throws IOException {
	int result;
	result = conn.input.readInt();
	switch (result) {
	    case RESULT_OK:
		break;
	    case 1:
	    case 2:
	    case 3:
		holder.text = conn.input.readUTF();
		break;
	}
	return result;
    }

    /**
     * Reads the status int, and after STATUS_FAILED the message that follows it.
     */
    private static int readStatusCode(ServerConnection conn, TextHolder holder)
	    throws IOException {
	int status;
	status = conn.input.readInt();
	switch (status) {
	    case STATUS_DONE:
		break;
	    case STATUS_FAILED:
		holder.text = conn.input.readUTF();
		break;
	}
	return status;
    }

    /**
     * Returns true only for RESULT_OK; every other code shows a box, with holder's text for codes
     * 1 to 3 and a generic text for unlisted codes.
     */
    private boolean reportResultError(int code, TextHolder holder) {
	switch (code) {
	    case RESULT_OK:
		return true;
	    case RESULT_FAILED:
		canvas.messageBox.show("Can't connect to server", "No connection to server");
		return false;
	    case 1:
		canvas.messageBox.show("Internal Error on server",
			holder.text);
		return false;
	    case 2:
		canvas.messageBox.show("Wrong request", holder.text);
		return false;
	    case 3:
		canvas.messageBox.show("Server's work error",
			holder.text);
		return false;
	    default:
		canvas.messageBox.show(
		    "Unknown server result",
		    "&2Answer of server is unknown for the game\n"
			+ "There can be several\n" + "reasons of this error:\n"
			+ "0) No connection\n" + "1) Error in Server\n"
			+ "2) Error in Midlet\n" + "3) Incorrect versions\n\n"
			+ "&4Call Administrator.\n" + "&9support.example\n"
			+ "&0support@mail.example"
		);
		return false;
	}
    }

    /**
     * Returns true only for STATUS_DONE; STATUS_FAILED shows the server's message, and any other
     * value shows a generic box.
     */
    private boolean reportStatusError(int code, TextHolder holder) {
	switch (code) {
	    case STATUS_DONE:
		return true;
	    case STATUS_FAILED:
		canvas.messageBox.show("Action failed", holder.text);
		return false;
	    default:
		canvas.messageBox.show("Unknown answer", "May be different versions?");
		return false;
	}
    }
}
