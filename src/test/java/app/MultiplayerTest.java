/*
 * Tests the game's online screens against a local server process that the class starts once, on a
 * free port. The JVM-wide HTTP proxy settings point at that process, so requests to the fixed
 * SERVER address reach it. The test acts as a second player through call, which speaks the same
 * binary format: big-endian ints and writeUTF strings in both directions, with each reply starting
 * with a status int and an answer code. Some tests point the proxy at an in-process HttpServer
 * from fake to hold or shape replies. tearDown points the proxy back and leaves any open room. All
 * tests share the one server, so name gives each a fresh login.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Profile;
import unnamed.ProfileStore;
import unnamed.ServerConfig;
import unnamed.Setting;
import unnamed.TextItem;
import unnamed.Token;

/**
 * Multiplayer against the stand-in server (stubs/StandInServer.java), which the class starts on a
 * free port and the game reaches as its HTTP proxy; a second player is a raw HTTP client here.
 */
public class MultiplayerTest {
	/**
	 * Query parameters are appended after "&". The host is never reached itself, because every
	 * request goes to whatever proxy useProxy last set.
	 */
	private static final String SERVER = "http://game-server.example/server/012/server.php?mode=bin&ch=rus";

	private static Process standIn;
	private static int standInPort;
	/**
	 * Counter behind name. It grows over the whole class, so logins never repeat between tests
	 * that share the server process.
	 */
	private static int names;
	private static MainCanvas canvas;

	/**
	 * Binding port 0 lets the system choose a free port, which is released at once. The noServer
	 * test also uses it as a port where nothing listens.
	 */
	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * These are the JVM-wide proxy properties that later HttpURLConnections read. Both call and
	 * the game's requests rely on them.
	 */
	private static void useProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	@BeforeClass
	public static void startStandIn() throws Exception {
		standInPort = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Runs the server's single source file with this JVM's java launcher and passes the port
		// as its argument. The log goes to target so that a failed start can be read.
		ProcessBuilder pb = new ProcessBuilder(java, "stubs/StandInServer.java", String.valueOf(standInPort));
		pb.redirectErrorStream(true);
		pb.redirectOutput(new File("target/stand-in.log"));
		standIn = pb.start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try {
				new Socket("127.0.0.1", standInPort).close();
				break;
			} catch (IOException e) {
				// The server gets 30 s to accept connections, with a 100 ms pause between tries.
				// If the process has already exited, the setup fails at once instead of waiting.
				if (System.currentTimeMillis() > end || !standIn.isAlive())
					throw new IllegalStateException("the stand-in server did not start");
				Thread.sleep(100);
			}
		}
		useProxy(standInPort);
	}

	@AfterClass
	public static void stopStandIn() {
		if (standIn != null)
			standIn.destroy();
	}

	@After
	public void tearDown() throws Exception {
		// leave a room the game is still in, so that other tests can create theirs
		if (canvas != null && canvas.serverWorker.roomName.length() > 0) {
			try {
				call("do=room_exit&sid=" + canvas.serverWorker.sessionId, canvas.serverWorker.roomName);
			} catch (AssertionError gone) {
			}
		}
		canvas = null;
		Emulator.stop();
		// The proxy is reset after every test, because fake and the noServer test move it.
		useProxy(standInPort);
	}

	/** A login no other test uses. */
	private static String name(String base) {
		return base + (++names);
	}

	/** The second client: one request to the stand-in, checked for OK; returns the rest of the reply. */
	private static DataInputStream call(String query, Object... body) throws IOException {
		// A body, when given, makes this a POST. The whole reply is read into memory, and the
		// first two ints must be 0 and 10, the codes that errorRepliesShowTheirPopups shows to
		// mean success. The stream returned is placed just after them.
		HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "&" + query).openConnection();
		if (body.length > 0) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(data(body));
			out.close();
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(readAll(c.getInputStream())));
		assertEquals(0, in.readInt());
		assertEquals(10, in.readInt());
		return in;
	}

	/** Ints and strings as the protocol writes them. */
	private static byte[] data(Object... values) throws IOException {
		// An Integer becomes a four-byte writeInt; any other value is cast to String and written
		// with writeUTF, which adds a two-byte length. For example, data(0, 10, "sid") is 4+4+2+3
		// = 13 bytes.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Integer)
				out.writeInt(((Integer) values[i]).intValue());
			else
				out.writeUTF((String) values[i]);
		}
		return b.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// Reads until read returns -1 at the end of the stream, then closes it.
		for (int n; (n = in.read(chunk)) > 0;)
			b.write(chunk, 0, n);
		in.close();
		return b.toByteArray();
	}

	private static void register(String login) throws IOException {
		// The password is always "pw", and "AA" is the country code that the players-list test
		// reads back.
		call("do=reg", login, "pw", "AA", "", "", "", "");
	}

	/** Registers and logs in the second player; returns its session id. */
	private static String player(String login) throws IOException {
		register(login);
		// After the OK codes, a login reply carries the session id as one UTF string.
		return call("login", login, "pw").readUTF();
	}

	/** Starts the game, closes the welcome and opens Multiplayer (the server list). */
	private static void openServers() throws Exception {
		canvas = Emulator.openMenu();
		// Digit 2 chooses Multiplayer. The two frames let the server list draw before any keys are
		// sent.
		Emulator.digit(2);
		assertTrue(Emulator.waitState(5, 5000));
		Emulator.frames(2);
	}

	/** Waits up to 10 s for a condition. */
	private static boolean await(BooleanSupplier condition) throws Exception {
		return Emulator.waitUntil(condition, 10000);
	}

	/** Waits until the worker has no request in flight. */
	private static void waitIdle() throws Exception {
		// An action of 0 means the worker has no request in flight.
		assertTrue(await(() -> canvas.serverWorker.action == 0));
		Emulator.frames(2);
	}

	/** Sets a screen's poll timer (as 20 s passing does) until the poll starts, then waits for it. */
	private static void poll(Runnable elapse) throws Exception {
		// Every 20 ms for up to 10 s, the loop sets the timer again until the worker shows a
		// request in flight. It then waits for that request to finish.
		assertTrue(await(() -> {
			if (canvas.serverWorker.action != 0)
				return true;
			elapse.run();
			return false;
		}));
		waitIdle();
	}

	/** Types into the TextBox the game shows and fires its Ok. */
	private static void type(String text) throws Exception {
		// The game shows a TextBox for text entry. Ok returns to the canvas with the text, and
		// three frames let the game read it.
		Emulator.waitUntil(() -> current() instanceof TextBox, 5000);
		((TextBox) current()).setString(text);
		Emulator.command(Emulator.midlet, "Ok");
		Emulator.frames(3);
	}

	private static Displayable current() {
		return Display.getDisplay(Emulator.midlet).getCurrent();
	}

	private static void assertPopup(String title, String text) throws Exception {
		// A null text checks only the title. FIRE closes the popup, so the next step begins with
		// no popup open.
		assertTrue("popup " + title, await(() -> canvas.messageBox.visible));
		assertEquals(title, canvas.messageBox.title);
		if (text != null)
			assertEquals(text, canvas.messageBox.message);
		Emulator.key(Emulator.FIRE);
		assertFalse(canvas.messageBox.visible);
	}

	/** From the main menu: logs the given registered player in and waits for the hub's first poll. */
	private static void openHub(String login) throws Exception {
		openServers();
		// The profile is put straight into the store. The first '#' opens the profile list (state
		// 9), and the second logs in with the selected first profile, which leads to the hub
		// (state 10).
		canvas.profileStore.profiles.addElement(new Profile(login, "pw"));
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(9, 2000));
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(10, 5000));
		// the hub polls the chat on its first frame
		assertTrue(await(() -> canvas.gameplayScreen.timer < 20000));
		waitIdle();
	}

	/** In the hub: opens the rooms list and marks the room's row by keys; returns the row. */
	private static int markRoom(String room) throws Exception {
		// Throws if the room is missing, because the search runs past the end of the Vector. It
		// takes row+1 DOWN presses to reach a row, for example one press for row 0. FIRE marks the
		// row in cursorRoom.
		press('1');
		Vector rooms = canvas.buildMenu.rooms;
		int row = 0;
		while (!((Token) rooms.elementAt(row)).label.equals(room))
			row++;
		for (int i = 0; i <= row; i++)
			Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		assertEquals(row, canvas.buildMenu.cursorRoom);
		return row;
	}

	/** In the hub: opens the rooms list and joins the room by keys. */
	private static void joinRoom(String room) throws Exception {
		markRoom(room);
		press(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(7, 2000));
	}

	/**
	 * For keys that start a request: the next step waits until the worker is idle again.
	 */
	private static void press(int key) throws Exception {
		Emulator.key(key);
		waitIdle();
	}

	/** A fake server's answer to a request, by its query. */
	private interface Reply {
		/**
		 * The reply is chosen from the raw query string of the request.
		 */
		byte[] to(String query) throws Exception;
	}

	/** Starts a fake server, a thread per request, and makes it the game's proxy. */
	private static HttpServer fake(final Reply reply) throws IOException {
		// A cached thread pool runs each request on its own thread, so one reply held on a latch
		// does not block the others. The request body is read in full before the reply is sent
		// with its exact length.
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.setExecutor(Executors.newCachedThreadPool());
		fake.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				readAll(ex.getRequestBody());
				byte[] r;
				try {
					r = reply.to(ex.getRequestURI().getRawQuery());
				} catch (Exception e) {
					throw new IOException(e);
				}
				ex.sendResponseHeaders(200, r.length);
				ex.getResponseBody().write(r);
				ex.close();
			}
		});
		fake.start();
		useProxy(fake.getAddress().getPort());
		return fake;
	}

	private static void stop(HttpServer fake) {
		// shutdownNow also interrupts handlers still blocked on a latch.
		fake.stop(0);
		((ExecutorService) fake.getExecutor()).shutdownNow();
	}

	@Test
	public void tabsSwitchPingShowsStatusInfoShowsText() throws Exception {
		openServers();
		// Tab wrap: RIGHT goes 0→1, two LEFTs go 1→0→3, and RIGHT from 3 wraps to 0, so there are
		// four protocol tabs. '#' on the unsupported tab keeps the server list open.
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, canvas.connectScreen.protocolIndex);
		assertEquals("NOT SUPPORTED YET", ((ServerConfig) canvas.connectScreen.servers.elementAt(0)).name);
		press(Emulator.KEY_POUND);
		assertEquals(5, canvas.screenState);
		Emulator.key(Emulator.LEFT);
		Emulator.key(Emulator.LEFT);
		assertEquals(3, canvas.connectScreen.protocolIndex);
		Emulator.key(Emulator.RIGHT);
		assertEquals(0, canvas.connectScreen.protocolIndex);
		assertEquals(4, canvas.connectScreen.servers.size());

		// '1' pings the selected server. Status 1 and ping 12 come from the server's reply.
		press('1');
		ServerConfig first = (ServerConfig) canvas.connectScreen.servers.elementAt(0);
		assertEquals(1, first.status);
		assertEquals(12, first.ping);
		assertFalse(canvas.connectScreen.connecting);

		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		assertEquals(2, canvas.connectScreen.serverIndex);
		press('1');
		assertPopup("Server info:", "Server protocol version 12.\nStand-in server.");
		// '#' takes the row chosen with FIRE, not the cursor's
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.UP);
		press(Emulator.KEY_POUND);
		assertPopup("Server info:", "Server protocol version 12.\nStand-in server.");
	}

	@Test
	public void aSecondPingKeepsWaitingWhenTheFirstAnswers() throws Exception {
		final CountDownLatch[] hold = { new CountDownLatch(1), new CountDownLatch(1) };
		final AtomicInteger requests = new AtomicInteger();
		// The request counter chooses each request's latch, and the reply's ping is 12+n, so the
		// first reply says 12 and the second 13.
		HttpServer slow = fake(query -> {
			int n = requests.getAndIncrement();
			hold[n].await();
			return data(0, 1, 12 + n);
		});
		try {
			openServers();
			// the server holds both pings; the second one supersedes the first
			Emulator.digit(1);
			Emulator.digit(1);
			// With only the first ping answered, connecting stays true. The ping of 13 after both
			// finish shows that the second answer is the one kept.
			hold[0].countDown();
			Emulator.frames(5);
			assertTrue(canvas.connectScreen.connecting);
			hold[1].countDown();
			waitIdle();
			assertFalse(canvas.connectScreen.connecting);
			assertEquals(13, ((ServerConfig) canvas.connectScreen.servers.elementAt(0)).ping);
		} finally {
			stop(slow);
		}
	}

	@Test
	public void registrationAddsAndSavesTheProfileTakenLoginIsRefused() throws Exception {
		String taken = name("taken");
		// The test's client takes the login first, so the game's attempt to register it must be
		// refused.
		register(taken);
		String fresh = name("fresh");
		openServers();
		// Digit 2 on the server list opens registration, state 11. FIRE edits the selected field
		// through a TextBox, and DOWN moves to the password field.
		Emulator.digit(2);
		assertTrue(Emulator.waitState(11, 2000));
		Emulator.key(Emulator.FIRE);
		type(taken);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.FIRE);
		type("secret");
		assertEquals(taken, canvas.briefingScreen.values[0]);
		press(Emulator.KEY_POUND);
		assertPopup("Action failed", "Login " + taken + " is already taken");
		assertEquals(11, canvas.screenState);
		assertEquals(0, canvas.profileStore.profiles.size());

		// UP goes back to the login field. Only the login is typed again; the password typed
		// before is kept.
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.FIRE);
		type(fresh);
		press(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(9, 2000));
		assertPopup("Profile added successfully", "User " + fresh + " registered");
		assertEquals(fresh, ((Profile) canvas.profileStore.profiles.elementAt(0)).name);
		// A new ProfileStore loads from the record store, so this checks the saved copy and not
		// the in-memory list.
		ProfileStore saved = new ProfileStore();
		saved.initProfiles();
		saved.loadProfiles();
		assertEquals(1, saved.profiles.size());
		assertEquals("secret", ((Profile) saved.profiles.elementAt(0)).password);
	}

	@Test
	public void loginOpensTheHubWrongPasswordFails() throws Exception {
		String login = name("pilot");
		register(login);
		openServers();
		// Same login twice, wrong password first. The first login uses the selected first profile;
		// DOWN then selects the correct one.
		canvas.profileStore.profiles.addElement(new Profile(login, "wrong"));
		canvas.profileStore.profiles.addElement(new Profile(login, "pw"));
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(9, 2000));
		press(Emulator.KEY_POUND);
		assertPopup("Action failed", "Wrong password");
		assertEquals(9, canvas.screenState);
		Emulator.key(Emulator.DOWN);
		press(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(10, 2000));
		assertEquals(login, canvas.serverWorker.account.name);
		assertEquals(16, canvas.serverWorker.sessionId.length());
	}

	@Test
	public void chatShowsOthersMessagesAndSendsTyped() throws Exception {
		String me = name("me");
		register(me);
		String bob = name("bob");
		String sid = player(bob);
		openHub(me);
		// The live history Vector, so messages the game appends later show up through this
		// reference.
		Vector history = canvas.gameplayScreen.history;
		int seen = history.size();
		call("do=msend&mid=0&sid=" + sid, "hello from bob");
		// Setting the timer to 20000 starts the hub's chat poll as if 20 s had passed.
		poll(() -> canvas.gameplayScreen.timer = 20000);
		assertEquals(seen + 1, history.size());
		assertEquals(bob + ": hello from bob", history.lastElement());

		Emulator.key(Emulator.KEY_POUND);
		type("hi bob");
		waitIdle();
		// only the new message comes back
		assertEquals(seen + 2, history.size());
		assertEquals(me + ": hi bob", history.lastElement());
		assertEquals("", canvas.gameplayScreen.chatInput);
		DataInputStream in = call("do=alist&mid=0&sid=" + sid);
		// The message-list reply is a count, one more int, then that many strings. Skipping
		// count-1 strings leaves the newest one.
		int count = in.readInt();
		in.readInt();
		for (int i = 0; i < count - 1; i++)
			in.readUTF();
		assertEquals(me + ": hi bob", in.readUTF());
	}

	@Test
	public void roomsListRefreshesAndJoinsARoom() throws Exception {
		String me = name("me");
		register(me);
		String bob = name("bob");
		String sid = player(bob);
		openHub(me);
		press('1');
		assertEquals(12, canvas.screenState);
		int before = canvas.buildMenu.rooms.size();
		// The second player creates a room with one player of two. The '5' refresh must append it
		// as the last row with those numbers.
		call("do=room_create&sid=" + sid, "The Lost Temple", "room of " + bob, "", 1, 2);
		press('5');
		Vector rooms = canvas.buildMenu.rooms;
		assertEquals(before + 1, rooms.size());
		Token room = (Token) rooms.lastElement();
		assertEquals("room of " + bob, room.label);
		assertEquals(1, room.players);
		assertEquals(2, room.maxPlayers);
		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(10, 2000));

		joinRoom(room.label);
		// Joining makes the game a plain member: the owner is in slot 0 and the game's player in
		// slot 1, with type 2.
		assertFalse(canvas.serverWorker.isAdmin);
		Setting[] slots = canvas.lobbyScreen.slots;
		assertEquals(bob, slots[0].description);
		assertEquals(me, slots[1].description);
		assertEquals(2, slots[1].type);
	}

	@Test
	public void refreshThatShortensTheListClearsTheChoice() throws Exception {
		String me = name("me");
		register(me);
		String bob = name("bob");
		String sid = player(bob);
		String room = "room of " + bob;
		call("do=room_create&sid=" + sid, "The Lost Temple", room, "", 1, 2);
		openHub(me);
		// The marked row is the last one. Once its owner leaves, the refresh drops the room, and
		// the mark is cleared to -1, so '#' joins nothing and the list stays open.
		int last = markRoom(room);
		assertEquals(last, canvas.buildMenu.rooms.size() - 1);

		call("do=room_exit&sid=" + sid, room);
		press('5');
		assertEquals(last, canvas.buildMenu.rooms.size());
		assertEquals(-1, canvas.buildMenu.cursorRoom);
		press(Emulator.KEY_POUND);
		assertEquals(12, canvas.screenState);
		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(10, 2000));
	}

	@Test
	public void createRoomOpensItsLobbyAsAdmin() throws Exception {
		String me = name("me");
		register(me);
		openHub(me);
		// Digit 2 opens room creation (state 6), and '#' creates the room under its default name.
		// The creator becomes admin with slot 1 at type 1.
		Emulator.digit(2);
		assertTrue(Emulator.waitState(6, 2000));
		press(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(7, 2000));
		assertTrue(canvas.serverWorker.isAdmin);
		assertEquals("Let's rock!", canvas.serverWorker.roomName);
		assertEquals(me, canvas.lobbyScreen.slots[0].description);
		assertEquals(1, canvas.lobbyScreen.slots[1].type);
	}

	@Test
	public void playersListShowsWhoIsOnline() throws Exception {
		String me = name("me");
		register(me);
		String bob = name("bob");
		player(bob);
		openHub(me);
		press('3');
		assertEquals(13, canvas.screenState);
		Vector players = canvas.playersMenu.players;
		boolean[] seen = new boolean[2];
		for (int i = 0; i < players.size(); i++) {
			TextItem p = (TextItem) players.elementAt(i);
			seen[0] |= p.text.equals(me);
			// A player counts only if both the name and the "AA" country code sent at registration
			// come back.
			seen[1] |= p.text.equals(bob) && p.countryCode.equals("AA");
		}
		assertTrue(seen[0] && seen[1]);
		Emulator.key(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(10, 2000));
	}

	@Test
	public void starInTheHubLogsOutToTheMenuProfilesStay() throws Exception {
		String me = name("me");
		register(me);
		openHub(me);
		String sid = canvas.serverWorker.sessionId;
		// Star logs out. The session id is cleared, and after a restart that keeps the stores, the
		// profile is still there.
		press(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(1, 2000));
		Emulator.waitMenu();
		assertEquals("Singleplayer", ((unnamed.MenuItem) canvas.mainMenu.items.elementAt(0)).label);
		assertEquals("", canvas.serverWorker.sessionId);
		Emulator.start(false);
		canvas = Emulator.canvas();
		assertEquals(me, ((Profile) canvas.profileStore.profiles.elementAt(0)).name);
	}

	@Test
	public void noServerCantConnectAndTheNextLoginIsClean() throws Exception {
		String login = name("pilot");
		register(login);
		// Nothing listens on a fresh free port, so every request fails to connect. The failed ping
		// leaves status 0, and the failed login leaves the profile list open.
		useProxy(freePort());
		openServers();
		press('1');
		assertPopup("Can't connect to server", "No connection to server");
		assertEquals(0, ((ServerConfig) canvas.connectScreen.servers.elementAt(0)).status);
		canvas.profileStore.profiles.addElement(new Profile(login, "wrong"));
		canvas.profileStore.profiles.addElement(new Profile(login, "pw"));
		Emulator.key(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(9, 2000));
		press(Emulator.KEY_POUND);
		assertPopup("Can't connect to server", "No connection to server");
		assertEquals(9, canvas.screenState);
		// the body that was never sent is not sent with the next login
		useProxy(standInPort);
		Emulator.key(Emulator.DOWN);
		press(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(10, 2000));
	}

	/** Opens the lobby screen's popup on the focused slot, moves down the given rows and picks. */
	private static void pick(int down) throws Exception {
		// FIRE opens the slot popup (lobby state 3). The DOWN presses choose a line, and the final
		// FIRE sends the change and waits for it.
		Emulator.key(Emulator.FIRE);
		assertEquals(3, canvas.lobbyScreen.state);
		for (int i = 0; i < down; i++)
			Emulator.key(Emulator.DOWN);
		press(Emulator.FIRE);
	}

	@Test
	public void adminRefreshesKicksChangesSlotsAndRaceThenLeaves() throws Exception {
		String me = name("admin");
		register(me);
		String bob = name("bob");
		String sid = player(bob);
		openHub(me);
		Emulator.digit(2);
		assertTrue(Emulator.waitState(6, 2000));
		press(Emulator.KEY_POUND);
		assertTrue(Emulator.waitState(7, 2000));
		String room = canvas.serverWorker.roomName;
		// The second player joins, and '5' refreshes the lobby so the player shows in slot 1.
		call("do=room_join&sid=" + sid, room, "");
		press('5');
		Setting[] slots = canvas.lobbyScreen.slots;
		assertEquals(bob, slots[1].description);

		Emulator.key(Emulator.DOWN);
		pick(0); // Kick
		assertEquals(1, canvas.lobbyScreen.slots[1].type);
		// After the kick, the second player's own room_players request gets -1 as its first value.
		assertEquals(-1, call("do=room_players&sid=" + sid, room, "").readInt());
		pick(2); // Comp noob
		assertEquals(5, canvas.lobbyScreen.slots[1].type);

		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.RIGHT);
		pick(1); // Terran
		assertEquals(1, canvas.lobbyScreen.slots[0].race);

		press(Emulator.KEY_STAR);
		assertTrue(Emulator.waitState(10, 2000));
		assertEquals("", canvas.serverWorker.roomName);
		// After the admin leaves, the room is gone from the list. Each entry is read as two
		// strings and three ints, so the loop stays aligned while it checks every name.
		DataInputStream in = call("do=rooms_list&sid=" + sid);
		for (int n = in.readInt(); n > 0; n--) {
			assertFalse(room.equals(in.readUTF()));
			in.readUTF();
			in.readInt();
			in.readInt();
			in.readInt();
		}
	}

	@Test
	public void joinedPlayerChangesHisRaceAndIsKicked() throws Exception {
		String me = name("me");
		register(me);
		String bob = name("bob");
		String sid = player(bob);
		String room = "room of " + bob;
		call("do=room_create&sid=" + sid, "The Lost Temple", room, "", 1, 2);
		openHub(me);
		joinRoom(room);

		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT);
		pick(3); // Protoss
		assertEquals(3, canvas.lobbyScreen.slots[1].race);

		// The owner kicks slot 1 with room_admin. The lobby poll then finds the game no longer in
		// the room, so it returns to the hub and shows the kicked popup.
		call("do=room_admin&sid=" + sid, 0, room, "", 1, 3);
		poll(() -> canvas.lobbyScreen.refreshTimer = 20000);
		assertEquals(10, canvas.screenState);
		assertPopup("We are sorry but", "You were kicked!");
	}

	@Test
	public void startWhileAChangeIsSentLeavesTheLobbyEditable() throws Exception {
		final CountDownLatch held = new CountDownLatch(1);
		HttpServer slow = fake(query -> {
			// Login gets the session "sid" and the message list gets no messages. room_admin waits
			// on the latch, and every other request gets the same room reply.
			if (query.endsWith("&login"))
				return data(0, 10, "sid");
			if (query.contains("do=alist"))
				return data(0, 10, 0);
			if (query.contains("do=room_admin"))
				held.await();
			return data(0, 10, 2, "pilot", "pilot", 2, 0, 0, "", "", 5, 0, 0);
		});
		try {
			openHub("pilot");
			Emulator.digit(2);
			assertTrue(Emulator.waitState(6, 2000));
			press(Emulator.KEY_POUND);
			assertTrue(Emulator.waitState(7, 2000));
			// a race change the server holds is still on its way when Start is pressed
			Emulator.key(Emulator.RIGHT);
			Emulator.key(Emulator.FIRE);
			Emulator.key(Emulator.DOWN);
			Emulator.key(Emulator.FIRE);
			// busy is true while the held race change is in flight. Start is pressed during that
			// time, and after release busy must clear, so the lobby can still be edited.
			assertTrue(canvas.lobbyScreen.busy);
			Emulator.key(Emulator.KEY_POUND);
			held.countDown();
			assertTrue(await(() -> !canvas.lobbyScreen.busy));
		} finally {
			stop(slow);
			useProxy(standInPort);
		}
	}

	@Test
	public void errorRepliesShowTheirPopups() throws Exception {
		final byte[][] reply = new byte[2][];
		// Message-list requests get reply[1] and all others get reply[0]. Each step sets these
		// before pressing its key.
		HttpServer fake = fake(query -> reply[query.contains("do=alist") ? 1 : 0]);
		try {
			openServers();
			String[] titles = { "Internal Error on server", "Wrong request", "Server's work error" };
			// Status codes 1 to 3 each show their own title, with the reason string as the text.
			// Code 7 falls under unknown, and the failed ping leaves status 0.
			for (int code = 1; code <= 3; code++) {
				reply[0] = data(code, "reason " + code);
				press('1');
				assertPopup(titles[code - 1], "reason " + code);
			}
			reply[0] = data(7);
			press('1');
			assertPopup("Unknown server result", null);
			assertEquals(0, ((ServerConfig) canvas.connectScreen.servers.elementAt(0)).status);

			canvas.profileStore.profiles.addElement(new Profile("pilot", "pw"));
			Emulator.key(Emulator.KEY_POUND);
			assertTrue(Emulator.waitState(9, 2000));
			// After a zero status, answer code 11 carries a reason shown as a failure, while 12 is
			// an answer the game does not know.
			reply[0] = data(0, 11, "Banned");
			press(Emulator.KEY_POUND);
			assertPopup("Action failed", "Banned");
			reply[0] = data(0, 12);
			press(Emulator.KEY_POUND);
			assertPopup("Unknown answer", "May be different versions?");
			// a reply cut before the session id is no success
			reply[0] = data(0, 10);
			press(Emulator.KEY_POUND);
			assertPopup("Can't connect to server", "No connection to server");
			assertEquals(9, canvas.screenState);
			// a message list cut off mid-way is no success: nothing shown, the cursor stays
			reply[0] = data(0, 10, "sid");
			// The reply says two messages but carries one. The cut-off list leaves the history
			// empty and messageCursor at 0.
			reply[1] = data(0, 10, 2, 5, "first");
			press(Emulator.KEY_POUND);
			assertTrue(Emulator.waitState(10, 2000));
			assertPopup("Can't connect to server", "No connection to server");
			assertEquals(0, canvas.gameplayScreen.history.size());
			assertEquals(0, canvas.serverWorker.messageCursor);
		} finally {
			stop(fake);
		}
	}
}
