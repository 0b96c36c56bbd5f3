/*
 * Drives the world-map screen: render() is called each frame and, depending on state, loads map
 * assets in steps, draws the map with per-location markers, routes and the current force's unit
 * panel, or hands drawing to the city screen or the squad menu. In the map state, handleKeys()
 * reads input after drawing and moves the selection, switches the active force, cycles unit
 * groups, and sets or clears move targets. The lists unitCounts, groupCounts and reachable use the
 * same index order as locations and are refilled by computeReach(). routes holds each force's
 * paths and is rebuilt by rebuildRoutes() after every target change. init() must run before
 * rendering, and releaseResources() drops everything when the map is left.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
	public AppCanvas game;
	public TextRenderer textPainter;
	/**
	 * Set from game.settings in the constructor, so roster and game.settings refer to the same
	 * object; the methods below use either name.
	 */
	public Navigator roster;

	/**
	 * Location objects, filled from outside between init() and the first render; every other
	 * per-location list and every location index refers to this order.
	 */
	public Vector locations;
	public SquadMenu orderPanel;
	/**
	 * One of the four byte constants below; it selects both the render branch and the key
	 * handling.
	 */
	public int state = 1;
	/**
	 * Only used in the map state: 0 means browsing locations, 1 means choosing a move destination
	 * for units that start at moveSource.
	 */
	public int subState = 0;
	public static final byte LOAD_RESOURCES = 1;
	public static final byte RENDER_WORLD = 2;
	public static final byte CITY_MENU = 3;
	public static final byte PLAYERS_MENU = 4;
	public CityScreen travelPanel = null;
	public Image mapImage;
	public Image iconsImage;
	public Image cursorImage;
	public Image forceIcons;
	/**
	 * One int[] per location, with one slot per force, counting the buildings whose type equals
	 * that force index.
	 */
	public Vector unitCounts;
	/**
	 * One int[] per location, with one slot per force, counting the occupied unit slots of that
	 * force there.
	 */
	public Vector groupCounts;
	/**
	 * One boolean[] per location, with one slot per force; drawSelectedUnits draws a location's
	 * icon only where the current force's flag is set.
	 */
	public Vector reachable;
	/**
	 * Indexed by force; each Vector holds the Route objects built by addRoute.
	 */
	public Vector[] routes;
	/**
	 * Location the pending move starts from, or -1 when no move is being chosen.
	 */
	public int moveSource;
	public int selectedIndex;
	public boolean menuOpen;

	public MapView(AppCanvas resourceFromptrType) {
		this.game = resourceFromptrType;
		roster = game.settings;
		menuOpen = false;
	}

	/**
	 * Called on leaving the map; it nulls the per-location lists, so init() must run again before
	 * the next render.
	 */
	private void releaseResources() {
		for (int i = 0; i < locations.size(); i++) {
			// Each location is disposed before the list is emptied, so no location outlives the
			// map screen.
			GameContext gameContext = (GameContext) locations.elementAt(i);
			gameContext.dispose();
		}

		locations.removeAllElements();
		locations = null;
		unitCounts.removeAllElements();
		unitCounts = null;
		groupCounts.removeAllElements();
		groupCounts = null;
		reachable.removeAllElements();
		reachable = null;
		mapImage = null;
		cursorImage = null;
		iconsImage = null;
		game.resetTimer();
		if (travelPanel != null) {
			travelPanel.release();
			travelPanel = null;
		}

		if (textPainter != null) {
			textPainter.releaseFont(2);
			textPainter = null;
		}

		orderPanel = null;
		forceIcons = null;
	}

	/**
	 * Resets the selection, creates empty per-location lists and the two sub-screens, and restarts
	 * the loading sequence at state 1.
	 */
	public final void init() {
		selectedIndex = 0;
		textPainter = game.fontRenderer;
		locations = new Vector();
		unitCounts = new Vector();
		groupCounts = new Vector();
		reachable = new Vector();
		// Restarting the loader makes the LOAD_RESOURCES steps below run again from step 0.
		game.resourceLoader.reset();
		game.resetTimer();
		travelPanel = new CityScreen(game);
		orderPanel = new SquadMenu(game);
		menuOpen = false;
		state = 1;
	}

	public final void render(Graphics graphics, long timestamp) {
		// Clears the whole screen before any state draws on it.
		graphics.setColor(0);
		graphics.fillRect(0, 0, ((Displayable) game).getWidth(), ((Displayable) game).getHeight());
		switch (state) {
		case LOAD_RESOURCES:
			try {
				// Each loading step runs only in a frame where drawLoading returns true for its
				// step number: 0 is the map, 1 to n are the n locations, n+1 is the shared images
				// and n+2 is completion.
				if (game.resourceLoader.drawLoading(0, "Map picture", 30, graphics)) {
					mapImage = Image.createImage(game.menuScreen.mapPath);
				}

				// With no locations the loop body never runs, so the percentage division by
				// locations.size() is never reached with zero.
				for (int i = 0; i < locations.size(); i++) {
					// Worked example: with 4 locations, locations 0 to 3 report 30, 46, 62 and 78
					// percent.
					if (game.resourceLoader.drawLoading(1 + i, "Locations", 30 + 65 * i / locations.size(), graphics)) {
						// The three arrays are appended in location order, which keeps index i of
						// unitCounts, groupCounts and reachable matched to location i.
						int[] counts = new int[roster.states.length];
						unitCounts.addElement(counts);
						counts = new int[roster.states.length];
						groupCounts.addElement(counts);
						boolean[] flags = new boolean[roster.states.length];
						reachable.addElement(flags);
						GameContext location;
						(location = (GameContext) locations.elementAt(i)).image = Image.createImage(location.title);
					}
				}

				if (game.resourceLoader.drawLoading(1 + locations.size(), "Staff", 95, graphics)) {
					textPainter.loadFont(2);
					iconsImage = Image.createImage("/world/resources_icons.png");
					forceIcons = Image.createImage("/world/force_icons.png");
					cursorImage = Image.createImage("/world/cursor_move.png");
				}

				// The last step fills the counts and routes with refresh() before switching to the
				// map state, so the first map frame already has data to draw.
				if (game.resourceLoader.drawLoading(2 + locations.size(), "Finished", 100, graphics)) {
					refresh();
					setState(2);
					game.resourceLoader.reset();
					final NotificationOverlay alertsPanel = game.notificationOverlay;
					alertsPanel.show("Thanks for playing MobiCraft");
					alertsPanel.show("");
					alertsPanel.show("It is only BETA build.");
					alertsPanel.show("Full game is comming soon");
					alertsPanel.show("");
					alertsPanel.show("Game is FREE!");
					alertsPanel.show("Covered by GNU GPL version 2");
				}

				game.resourceLoader.advanceIfDone();
				return;
			} catch (Throwable e) {
				game.midlet.mErrorReporter.report("Map.paint()", e.toString());
				return;
			}
		case RENDER_WORLD:
			// Draw order matters: the map picture first, then location icons, routes and counts on
			// top of it.
			graphics.drawImage(mapImage, 0, 0, 20);
			switch (subState) {
			case 0:
				drawSelectedUnits(graphics);
				drawRoutes(graphics);
				drawUnitCounts(graphics);
				graphics.setColor(16777215);
				// Frames the selected location with a 30 by 20 rectangle centred on its offset
				// point.
				if (selectedIndex >= 0) {
					graphics.drawRect(((GameContext) locations.elementAt(selectedIndex)).offsetX - 15, ((GameContext) locations.elementAt(selectedIndex)).offsetY - 10, 30, 20);
				}

				drawStatusBar(graphics);
				drawGroupPanel(graphics, selectedIndex);

				if (menuOpen) {
					// The overlay is drawn last so it covers the map; input is still processed
					// below while it is open.
					game.lobby.drawOverlay(graphics, 0);
				}
				break;
			case 1:
				drawSelectedUnits(graphics);
				drawUnitCounts(graphics);
				drawRoutes(graphics);
				drawStatusBar(graphics);
				drawGroupPanel(graphics, moveSource);
				if (selectedIndex >= 0) {
					// In move selection the cursor image marks the destination, and an arrow
					// points from moveSource to it.
					graphics.drawImage(cursorImage, ((GameContext) locations.elementAt(selectedIndex)).offsetX, ((GameContext) locations.elementAt(selectedIndex)).offsetY, 3);
					drawArrow(graphics, moveSource, selectedIndex);
				}

				textPainter.drawText(2, graphics, "Select Move location", 5, 166);
			}
			// Input is read after drawing and only in the map state, so a state change made here
			// shows from the next frame on.
			handleKeys();
			break;
		case CITY_MENU:
			if (travelPanel != null) {
				travelPanel.paint(graphics, timestamp);
			}
			break;
		case PLAYERS_MENU:
			if (orderPanel != null) {
				orderPanel.render(graphics);
			}
		}
	}

	private void handleKeys() {
		switch (state) {
		case RENDER_WORLD:
			switch (subState) {
			case 0:
				// While the overlay is open, cancel only closes it and consumes the frame's input.
				if (menuOpen && game.inputController.isCancelPressed()) {
					menuOpen = false;
					return;
				}

				// Codes 11 or 18 open the overlay; codes 10 or 17 leave the map. They are tested
				// first, so they win over every other key in the same frame.
				if (!game.inputController.isPressed(11) && !game.inputController.isPressed(18)) {
					if (!game.inputController.isPressed(10) && !game.inputController.isPressed(17)) {
						if (game.inputController.isPressed(0)) {
							nextUser();
							return;
						}

						if (game.inputController.isPressed(1)) {
							startTravel();
							return;
						}

						if (game.inputController.isPressed(2)) {
							startOrdering(roster.current);
							return;
						}

						if (game.inputController.isPressed(3)) {
							// look for the next force that has units at the selected location
							int forceIndex = roster.current;
							boolean found = false;

							for (int countWorldBlocks = 0; countWorldBlocks < game.settings.states.length - 1;
									++countWorldBlocks) {

								forceIndex = (forceIndex + 1) % game.settings.states.length;
								if (((int[]) groupCounts.elementAt(selectedIndex))[forceIndex] != 0) {
									found = true;
									break;
								}
							}

							if (found) {
								startOrdering(forceIndex);
							} else {
								game.notificationOverlay.show("No other forces in there");
							}

							return;
						}

						if (game.inputController.isPressed(12)) {
							startTravel();
							return;
						}

						if (game.inputController.isPressed(4)) {
							cycleGroup();
							return;
						}

						if (game.inputController.isPressed(7)) {
							beginMoveSelect();
							return;
						}

						// A target change is followed by rebuildRoutes so the drawn routes match
						// the new targets.
						if (game.inputController.isPressed(8)) {
							clearAssignment();
							rebuildRoutes();
							return;
						}

						if (game.inputController.isPressed(15)) {
							selectUp();
							return;
						}

						if (game.inputController.isPressed(16)) {
							selectDown();
							return;
						}

						if (game.inputController.isPressed(13)) {
							selectRight();
							return;
						}

						if (game.inputController.isPressed(14)) {
							selectLeft();
						}

						return;
					} else {
						// Leaving the map: the loading screen is advanced before resources are
						// released, and then the game's own state is set to 1.
						game.loadingScreen.advance();
						releaseResources();
						game.state = 1;
						return;
					}
				} else {
					menuOpen = true;
					return;
				}
			case 1:
				// In move selection, codes 10 or 17 cancel the move without changing any targets.
				if (!game.inputController.isPressed(10) && !game.inputController.isPressed(17)) {
					if (game.inputController.isPressed(12)) {
						// confirmMove sets the targets and goes back to browsing; routes are
						// rebuilt right after.
						confirmMove();
						rebuildRoutes();
						return;
					}

					if (game.inputController.isPressed(15)) {
						selectUp();
						return;
					}

					if (game.inputController.isPressed(16)) {
						selectDown();
						return;
					}

					if (game.inputController.isPressed(13)) {
						selectRight();
						return;
					}

					if (game.inputController.isPressed(14)) {
						selectLeft();
					}

					return;
				} else {
					moveSource = -1;
					subState = 0;
				}
			}
		case CITY_MENU:
		case PLAYERS_MENU:
		}
	}

	/**
	 * Despite the name, this draws the icon of every location marked reachable for the current
	 * force.
	 */
	private void drawSelectedUnits(Graphics graphics) {
		for (int index = 0; index < locations.size(); index++) {
			GameContext gameContext = (GameContext) locations.elementAt(index);
			boolean[] visible = (boolean[]) reachable.elementAt(index);
			if (visible[roster.current]) {
				drawLocationIcon(graphics, index);
			}
		}

	}

	/**
	 * computeReach must run before rebuildRoutes only for the counts; routes depend on the unit
	 * tables alone.
	 */
	public final void refresh() {
		computeReach();
		rebuildRoutes();
	}

	/**
	 * First pass recounts buildings and units per location and force; second pass derives
	 * reachable from those counts.
	 */
	private void computeReach() {
		int loc;
		for (loc = 0; loc < locations.size(); ++loc) {
			GameContext gameContext = (GameContext) locations.elementAt(loc);

			int i;
			int owner;
			for (i = 0; i < roster.states.length; ++i) {
				((int[]) unitCounts.elementAt(loc))[i] = 0;
			}

			Vector buildings = gameContext.tracker.buildings;

			for (i = 0; i < buildings.size(); ++i) {
				// Building types outside 0 to force count minus 1 are not counted.
				if ((owner = ((Building) buildings.elementAt(i)).type) > -1 && owner < roster.states.length) {
					++((int[]) unitCounts.elementAt(loc))[owner];
				}
			}

			for (i = 0; i < roster.states.length; ++i) {
				((int[]) groupCounts.elementAt(loc))[i] = 0;
			}

			// Row i of the slot table is counted for force i, so cache.size must not exceed the
			// number of forces.
			for (i = 0; i < gameContext.cache.size; ++i) {
				for (int slot = 0; slot < gameContext.cache.slots[i].length; ++slot) {
					if (gameContext.cache.slots[i][slot] != null) {
						++((int[]) groupCounts.elementAt(loc))[i];
					}
				}
			}
		}

		// a location is visible to a force that has something there or has units at a location linked to it
		for (loc = 0; loc < locations.size(); ++loc) {
			GameContext gameContext = (GameContext) locations.elementAt(loc);

			for (int force = 0; force < roster.states.length; ++force) {
				if (((int[]) unitCounts.elementAt(loc))[force] != 0) {
					((boolean[]) reachable.elementAt(loc))[force] = true;
				} else if (((int[]) groupCounts.elementAt(loc))[force] != 0) {
					((boolean[]) reachable.elementAt(loc))[force] = true;
				} else {
					// Example: force 1 with units at location 2, whose lines contain 5, marks
					// location 5 reachable for force 1 even with nothing of its own there.
					for (int other = 0; other < locations.size(); ++other) {
						if (other != loc && ((int[]) groupCounts.elementAt(other))[force] != 0) {
							GameContext gameContext1 = (GameContext) locations.elementAt(other);

							for (int lineIndex = 0; lineIndex < gameContext1.lines.size(); ++lineIndex) {
								if (((Integer) gameContext1.lines.elementAt(lineIndex)).intValue() == loc) {
									((boolean[]) reachable.elementAt(loc))[force] = true;
									break;
								}
							}

							// Once a linked location has set the flag, the remaining locations are
							// not checked.
							if (((boolean[]) reachable.elementAt(loc))[force]) {
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Markers are drawn only at locations where the current force has buildings or units, but
	 * there they show every force, 8 pixels apart per force index.
	 */
	private void drawUnitCounts(Graphics graphics) {
		for (int loc = 0; loc < locations.size(); ++loc) {
			GameContext gameContext = (GameContext) locations.elementAt(loc);
			if (((int[]) unitCounts.elementAt(loc))[game.settings.current] != 0 || ((int[]) groupCounts.elementAt(loc))[game.settings.current] != 0) {
				for (int force = 0; force < roster.states.length; ++force) {
					if (((int[]) unitCounts.elementAt(loc))[force] != 0) {
						game.hud.drawUnitCount(graphics, force, gameContext.offsetX - 10 + 8 * force, gameContext.offsetY - 10);
					}

					if (((int[]) groupCounts.elementAt(loc))[force] != 0) {
						game.hud.drawGroupCount(graphics, force, gameContext.offsetX - 10 + 8 * force, gameContext.offsetY);
					}
				}
			}
		}

	}

	/**
	 * Shows the current force's minerals, gas and supply, each after a 12 by 12 icon cut from
	 * iconsImage; the third icon depends on the settings type test.
	 */
	private void drawStatusBar(Graphics graphics) {
		graphics.drawRegion(iconsImage, 0, 0, 12, 12, 0, 13, 1, 20);
		textPainter.drawText(2, graphics, "" + game.settings.getCurrent().minerals, 27, 3);
		graphics.drawRegion(iconsImage, 12, 0, 12, 12, 0, 70, 1, 20);
		textPainter.drawText(2, graphics, "" + game.settings.getCurrent().gas, 84, 3);
		// If none of the three type tests holds, no third icon is drawn but the supply text still
		// is.
		if (game.settings.isTypeOne()) {
			graphics.drawRegion(iconsImage, 24, 0, 12, 12, 0, 120, 1, 20);
		} else if (game.settings.isTypeTwo()) {
			graphics.drawRegion(iconsImage, 36, 0, 12, 12, 0, 120, 1, 20);
		} else if (game.settings.isTypeThree()) {
			graphics.drawRegion(iconsImage, 48, 0, 12, 12, 0, 120, 1, 20);
		}

		textPainter.drawText(2, graphics, "" + game.settings.getCurrent().supply + "/" + 40, 134, 3);
	}

	/**
	 * Hands the selected location's buildings and slot table to the city screen, then switches
	 * state so render delegates to it.
	 */
	private void startTravel() {
		game.resetTimer();
		travelPanel.start();
		travelPanel.buildings = ((GameContext) locations.elementAt(selectedIndex)).tracker;
		travelPanel.player = ((GameContext) locations.elementAt(selectedIndex)).cache;
		state = 3;
	}

	/**
	 * The icon's position comes from the location's count and total fields, used as x and y.
	 */
	private void drawLocationIcon(Graphics graphics, int index) {
		graphics.drawImage(((GameContext) locations.elementAt(index)).image, ((GameContext) locations.elementAt(index)).count, ((GameContext) locations.elementAt(index)).total, 20);
	}

	private void setState(int stateID) {
		game.resetTimer();
		state = stateID;
	}

	/**
	 * The four selectors move along the location's anchor links; -1 means there is no link in that
	 * direction and the selection stays put.
	 */
	private void selectUp() {
		if (-1 != ((GameContext) locations.elementAt(selectedIndex)).anchorA) {
			selectedIndex = ((GameContext) locations.elementAt(selectedIndex)).anchorA;
		}

	}

	private void selectDown() {
		if (-1 != ((GameContext) locations.elementAt(selectedIndex)).anchorB) {
			selectedIndex = ((GameContext) locations.elementAt(selectedIndex)).anchorB;
		}

	}

	private void selectRight() {
		if (-1 != ((GameContext) locations.elementAt(selectedIndex)).anchorC) {
			selectedIndex = ((GameContext) locations.elementAt(selectedIndex)).anchorC;
		}

	}

	private void selectLeft() {
		if (-1 != ((GameContext) locations.elementAt(selectedIndex)).anchorD) {
			selectedIndex = ((GameContext) locations.elementAt(selectedIndex)).anchorD;
		}

	}

	/**
	 * Moves to the next force with a higher index whose active value is not -1; there is no
	 * wrap-around, so at the last such force nothing changes.
	 */
	public final void nextUser() {
		int next = -1;

		for (int candidate = roster.current + 1; candidate < roster.states.length; ++candidate) {
			if (roster.states[candidate].active != -1) {
				next = candidate;
				break;
			}
		}

		if (next == -1) {
			return;
		}

		int previousType = roster.getCurrent().type;
		roster.current = next;
		travelPanel.displayedMinerals = roster.getCurrent().minerals;
		travelPanel.displayedGas = roster.getCurrent().gas;
		// The city screen's cached icons are dropped only when the type changes, so they are
		// loaded again for the new type.
		if (previousType != roster.getCurrent().type) {
			game.statusPanel.setPlayer(roster.getCurrent().type);
			travelPanel.buildingIcons = null;
			travelPanel.actionIcons = null;
		}

		if (roster.getCurrent().type != 2) {
			travelPanel.hatcheryImage = null;
			travelPanel.creepImage = null;
		}

		// Reach is recomputed and shown for the new current force; routes are already kept per
		// force and need no rebuild.
		computeReach();
		game.notificationOverlay.show("Active user changed.");
	}

	/**
	 * index is a force index, which lets code 3 open another force's units at the selected
	 * location.
	 */
	private void startOrdering(int index) {
		game.resetTimer();
		orderPanel.init();
		orderPanel.team = ((GameContext) locations.elementAt(selectedIndex)).cache;
		orderPanel.group = index;
		state = 4;
	}

	/**
	 * Before drawing, the current force's mode is corrected: -3 becomes -2 when units exist, and
	 * any mode whose set is empty falls back to -3 and returns before the divider lines are drawn.
	 */
	private void drawGroupPanel(Graphics graphics, int loc) {
		SlotTable setGettersCount = ((GameContext) locations.elementAt(loc)).cache;
		int team = roster.current;
		if (setGettersCount.groups[team].mode == -3 && setGettersCount.countItems(team) != 0) {
			setGettersCount.groups[team].mode = -2;
		}

		if (setGettersCount.groups[team].mode == -2) {
			if (setGettersCount.countItems(team) == 0) {
				setGettersCount.groups[team].mode = -3;
				return;
			}

			textPainter.drawText(2, graphics, "All (" + setGettersCount.countItems(team) + ")", 1, 178);
			drawUnitIcons(graphics, setGettersCount);
		} else if (setGettersCount.groups[team].mode == -1) {
			if (setGettersCount.groups[team].selected.size() == 0) {
				setGettersCount.groups[team].mode = -3;
				return;
			}

			textPainter.drawText(2, graphics, "Sel (" + setGettersCount.groups[team].selected.size() + ")", 1, 178);
			drawUnitIcons(graphics, setGettersCount);
		} else if (setGettersCount.groups[team].mode >= 0 && setGettersCount.groups[team].mode < setGettersCount.groups[team].byGroup.length) {
			if (setGettersCount.groups[team].byGroup[setGettersCount.groups[team].mode].size() == 0) {
				setGettersCount.groups[team].mode = -3;
				return;
			}

			graphics.setColor(SquadMenu.groupColors[setGettersCount.groups[team].mode]);
			graphics.fillRect(0, 177, 58, 10);
			textPainter.drawText(2, graphics, "" + (setGettersCount.groups[team].mode + 1) + " " + "Grp" + "(" + setGettersCount.groups[team].byGroup[setGettersCount.groups[team].mode].size() + ")", 1, 178);
			drawUnitIcons(graphics, setGettersCount);
		}

		graphics.setColor(16777215);
		graphics.drawLine(59, 176, 59, 204);
		graphics.drawLine(0, 176, 176, 176);
	}

	/**
	 * Draws 24 by 24 unit icons from forceIcons; the icon column is the unit's iconIndex, and x
	 * comes from spreadOffset.
	 */
	private void drawUnitIcons(Graphics graphics, SlotTable player) {
		int team = roster.current;
		int unitIndex;
		int total;
		int i;
		if (player.groups[team].mode == -1) {
			Vector selected = player.groups[team].selected;
			total = selected.size();

			for (i = 0; i < total; ++i) {
				unitIndex = ((Integer) selected.elementAt(i)).intValue();
				graphics.drawRegion(forceIcons, player.slots[team][unitIndex].iconIndex * 24, 0, 24, 24, 0, spreadOffset(i, total), 180, 20);
			}
		} else if (player.groups[team].mode >= 0 && player.groups[team].mode < player.groups[team].byGroup.length) {
			Vector group = player.groups[team].byGroup[player.groups[team].mode];
			total = group.size();

			for (i = 0; i < total; ++i) {
				unitIndex = ((Integer) group.elementAt(i)).intValue();
				graphics.drawRegion(forceIcons, player.slots[team][unitIndex].iconIndex * 24, 0, 24, 24, 0, spreadOffset(i, total), 180, 20);
			}
		} else if (player.groups[team].mode == -2) {
			int drawn = 0;
			total = player.countItems(team);

			int g;
			for (g = 0; g < player.groups[team].byGroup.length; ++g) {
				for (i = 0; i < player.groups[team].byGroup[g].size(); ++i) {
					unitIndex = ((Integer) player.groups[team].byGroup[g].elementAt(i)).intValue();
					graphics.drawRegion(forceIcons, player.slots[team][unitIndex].iconIndex * 24, 0, 24, 24, 0, spreadOffset(drawn, total), 180, 20);
					++drawn;
				}
			}

			for (g = 0; g < player.groups[team].pending.size(); ++g) {
				unitIndex = ((Integer) player.groups[team].pending.elementAt(g)).intValue();
				graphics.drawRegion(forceIcons, player.slots[team][unitIndex].iconIndex * 24, 0, 24, 24, 0, spreadOffset(drawn, total), 180, 20);
				++drawn;
			}
		}

	}

	// x position of an icon; icons overlap when they don't fit in the panel
	private static int spreadOffset(int index, int total) {
		if (total == 1) {
			return 60;
		} else {
			// Up to 4 icons are spaced 24 apart, for example total 3 gives x 108, 84 and 60. From
			// 5 on they squeeze into 92 pixels, for example total 6 gives index 0 at 152 and index
			// 5 at 60. The first icon is always rightmost.
			return 116 / total < 24 ? 60 + 92 * (total - 1 - index) / (total - 1) : 60 + (total - 1 - index) * 24;
		}
	}

	/**
	 * Refuses mode -3 and any mode whose unit set is empty; otherwise records the start and
	 * switches to destination selection.
	 */
	private void beginMoveSelect() {
		SlotTable setGettersCount = ((GameContext) locations.elementAt(selectedIndex)).cache;
		int team = roster.current;
		if (setGettersCount.groups[team].mode == -3 || setGettersCount.groups[team].mode == -2 && setGettersCount.countItems(team) == 0 || setGettersCount.groups[team].mode == -1 && setGettersCount.groups[team].selected.size() == 0) {
			game.notificationOverlay.show("Can\'t move. Select units first.");
		} else if (setGettersCount.groups[team].mode >= 0 && setGettersCount.groups[team].mode < setGettersCount.groups[team].byGroup.length && setGettersCount.groups[team].byGroup[setGettersCount.groups[team].mode].size() == 0) {
			game.notificationOverlay.show("Can\'t move. Group is empty.");
		} else {
			moveSource = selectedIndex;
			subState = 1;
		}
	}

	private void confirmMove() {
		// With no move source nothing happens, and choosing the start location again is refused
		// with a message.
		if (moveSource == -1) {
			;
		} else if (selectedIndex == moveSource) {
			game.notificationOverlay.show("Move to another location.");
		} else {
			SlotTable setGettersCount = ((GameContext) locations.elementAt(moveSource)).cache;
			int team = roster.current;
			int i;
			int unitIndex;
			int j;
			// Selected units: a unit already pending is re-targeted in place, and a unit found in
			// a numbered group is removed from it and appended to pending with the new target.
			if (setGettersCount.groups[team].mode == -1) {
				// selected units leave their groups and get their own target
				Vector selected = setGettersCount.groups[team].selected;
				int count = selected.size();

				for (i = 0; i < count; ++i) {
					unitIndex = ((Integer) selected.elementAt(i)).intValue();

					for (j = 0; j < setGettersCount.groups[team].pending.size(); ++j) {
						if (unitIndex == ((Integer) setGettersCount.groups[team].pending.elementAt(j)).intValue()) {
							setGettersCount.groups[team].pendingTargets.setElementAt(new Integer(selectedIndex), j);
						}
					}

					for (j = 0; j < setGettersCount.groups[team].byGroup.length; ++j) {
						// Walking backwards keeps earlier indices valid after removeElementAt;
						// break leaves only this group, and the next group is still searched.
						for (int k = setGettersCount.groups[team].byGroup[j].size() - 1; k >= 0; --k) {
							if (unitIndex == ((Integer) setGettersCount.groups[team].byGroup[j].elementAt(k)).intValue()) {
								setGettersCount.groups[team].pending.addElement(new Integer(unitIndex));
								setGettersCount.groups[team].pendingTargets.addElement(new Integer(selectedIndex));
								setGettersCount.groups[team].byGroup[j].removeElementAt(k);
								break;
							}
						}
					}
				}
			} else if (setGettersCount.groups[team].mode >= 0 && setGettersCount.groups[team].mode < setGettersCount.groups[team].byGroup.length) {
				// A numbered group gets one target for the whole group rather than per unit.
				setGettersCount.groups[team].targets[setGettersCount.groups[team].mode] = selectedIndex;
			} else if (setGettersCount.groups[team].mode == -2) {
				// All mode targets only the non-empty groups, plus every pending unit.
				for (i = 0; i < setGettersCount.groups[team].byGroup.length; ++i) {
					if (setGettersCount.groups[team].byGroup[i].size() > 0) {
						setGettersCount.groups[team].targets[i] = selectedIndex;
					}
				}

				for (i = 0; i < setGettersCount.groups[team].pending.size(); ++i) {
					setGettersCount.groups[team].pendingTargets.setElementAt(new Integer(selectedIndex), i);
				}
			}

			// After a move the selection returns to where the units start.
			selectedIndex = moveSource;
			moveSource = -1;
			subState = 0;
		}
	}

	/**
	 * Works like confirmMove on the selected location's units, but writes -1, meaning no target.
	 * Selected units still leave their groups and become pending.
	 */
	private void clearAssignment() {
		SlotTable setGettersCount = ((GameContext) locations.elementAt(selectedIndex)).cache;
		int team = roster.current;
		int i;
		int unitIndex;
		int j;
		if (setGettersCount.groups[team].mode == -1) {
			Vector selected = setGettersCount.groups[team].selected;
			int count = selected.size();

			for (i = 0; i < count; ++i) {
				unitIndex = ((Integer) selected.elementAt(i)).intValue();

				for (j = 0; j < setGettersCount.groups[team].pending.size(); ++j) {
					if (unitIndex == ((Integer) setGettersCount.groups[team].pending.elementAt(j)).intValue()) {
						setGettersCount.groups[team].pendingTargets.setElementAt(new Integer(-1), j);
					}
				}

				for (j = 0; j < setGettersCount.groups[team].byGroup.length; ++j) {
					for (int k = setGettersCount.groups[team].byGroup[j].size() - 1; k >= 0; --k) {
						if (unitIndex == ((Integer) setGettersCount.groups[team].byGroup[j].elementAt(k)).intValue()) {
							setGettersCount.groups[team].pending.addElement(new Integer(unitIndex));
							setGettersCount.groups[team].pendingTargets.addElement(new Integer(-1));
							setGettersCount.groups[team].byGroup[j].removeElementAt(k);
							break;
						}
					}
				}
			}
		} else if (setGettersCount.groups[team].mode >= 0 && setGettersCount.groups[team].mode < setGettersCount.groups[team].byGroup.length) {
			setGettersCount.groups[team].targets[setGettersCount.groups[team].mode] = -1;
		} else if (setGettersCount.groups[team].mode == -2) {
			// Unlike confirmMove, all mode also clears the targets of empty groups.
			for (i = 0; i < setGettersCount.groups[team].byGroup.length; ++i) {
				setGettersCount.groups[team].targets[i] = -1;
			}

			for (i = 0; i < setGettersCount.groups[team].pending.size(); ++i) {
				setGettersCount.groups[team].pendingTargets.setElementAt(new Integer(-1), i);
			}
		}

	}

	// mode: -3 none, -2 all units, -1 selected units, 0.. a numbered group
	private void cycleGroup() {
		SlotTable setGettersCount = ((GameContext) locations.elementAt(selectedIndex)).cache;
		int team = roster.current;
		if (setGettersCount.groups[team].mode == -3) {
			if (setGettersCount.countItems(team) != 0) {
				setGettersCount.groups[team].mode = -2;
				return;
			}
		} else {
			int i;
			if (setGettersCount.groups[team].mode == -2) {
				if (setGettersCount.groups[team].selected.size() != 0) {
					setGettersCount.groups[team].mode = -1;
					return;
				}

				for (i = 0; i < setGettersCount.groups[team].byGroup.length; ++i) {
					if (setGettersCount.groups[team].byGroup[i].size() != 0) {
						setGettersCount.groups[team].mode = i;
						return;
					}
				}
			} else if (setGettersCount.groups[team].mode == -1) {
				for (i = 0; i < setGettersCount.groups[team].byGroup.length; ++i) {
					if (setGettersCount.groups[team].byGroup[i].size() != 0) {
						setGettersCount.groups[team].mode = i;
						return;
					}
				}

				if (setGettersCount.countItems(team) != 0) {
					setGettersCount.groups[team].mode = -2;
					return;
				}
			} else if (setGettersCount.groups[team].mode >= 0 && setGettersCount.groups[team].mode < setGettersCount.groups[team].byGroup.length) {
				for (i = setGettersCount.groups[team].mode + 1; i < setGettersCount.groups[team].byGroup.length; ++i) {
					if (setGettersCount.groups[team].byGroup[i].size() != 0) {
						setGettersCount.groups[team].mode = i;
						return;
					}
				}

				if (setGettersCount.countItems(team) != 0) {
					setGettersCount.groups[team].mode = -2;
					return;
				}
			}
		}

	}

	private void drawRoutes(Graphics graphics) {
		for (int i = 0; i < routes[roster.current].size(); ++i) {
			Route dotDirection = (Route) routes[roster.current].elementAt(i);

			// A route of n nodes is drawn as n-1 segments, so a single-node route draws nothing.
			for (int j = 0; j < dotDirection.nodes.length - 1; ++j) {
				drawRouteSegment(graphics, dotDirection.nodes[j], dotDirection.nodes[j + 1], dotDirection.colorIndex);
			}
		}

	}

	/**
	 * Replaces all routes with fresh ones from every location's group targets (coloured by group
	 * index) and pending unit targets (group -1).
	 */
	private void rebuildRoutes() {
		routes = new Vector[roster.states.length];

		for (int i = 0; i < routes.length; ++i) {
			routes[i] = new Vector();
		}

		for (int loc = 0; loc < locations.size(); ++loc) {
			SlotTable setGettersCount = ((GameContext) locations.elementAt(loc)).cache;

			for (int team = 0; team < roster.states.length; ++team) {
				int g;
				for (g = 0; g < setGettersCount.groups[team].byGroup.length; ++g) {
					if (setGettersCount.groups[team].targets[g] != -1) {
						addRoute(team, loc, setGettersCount.groups[team].targets[g], g);
					}
				}

				for (g = 0; g < setGettersCount.groups[team].pending.size(); ++g) {
					int target;
					if ((target = ((Integer) setGettersCount.groups[team].pendingTargets.elementAt(g)).intValue()) != -1) {
						addRoute(team, loc, target, -1);
					}
				}
			}
		}

	}

	// depth-first search over linked locations, keeping the shortest path found
	private void addRoute(int team, int from, int to, int group) {
		int next;
		for (next = 0; next < routes[team].size(); ++next) {
			Route existing;
			if ((existing = (Route) routes[team].elementAt(next)).nodes[0] == from && existing.nodes[existing.nodes.length - 1] == to && group == existing.colorIndex) {
				return;
			}
		}

		Vector path;
		(path = new Vector()).addElement(new Integer(from));
		Vector best = new Vector();
		Object obj = null;
		next = 0;
		Object other = null;
		boolean backtrack = false;

		while (true) {
			int current = ((Integer) path.elementAt(path.size() - 1)).intValue();
			GameContext node = (GameContext) locations.elementAt(current);
			int i;
			if (current == to) {
				// Paths are compared by node count, so the first path with the fewest nodes is
				// kept.
				if (best.size() == 0 || path.size() < best.size()) {
					best.removeAllElements();

					for (i = 0; i < path.size(); ++i) {
						best.addElement(path.elementAt(i));
					}
				}

				backtrack = true;
			}

			// The target and nodes with no untried neighbours both backtrack.
			if (next >= node.items.size()) {
				backtrack = true;
			}

			if (backtrack) {
				// Backtracking at the start node means the search is over; with no path found no
				// route is added.
				if (path.size() == 1) {
					if (best.size() == 0) {
						return;
					}

					Route destroyFloors;
					(destroyFloors = new Route()).nodes = new int[best.size()];
					destroyFloors.colorIndex = group;

					for (i = 0; i < destroyFloors.nodes.length; ++i) {
						destroyFloors.nodes[i] = ((Integer) best.elementAt(i)).intValue();
					}

					routes[team].addElement(destroyFloors);
					return;
				}

				backtrack = false;
				// To resume the parent, the popped node is looked up in the parent's items and the
				// search continues at the entry after it.
				node = (GameContext) locations.elementAt(((Integer) path.elementAt(path.size() - 2)).intValue());

				for (i = 0; i < node.items.size(); ++i) {
					if (current == ((Integer) node.items.elementAt(i)).intValue()) {
						path.removeElementAt(path.size() - 1);
						next = i + 1;
						break;
					}
				}
			} else {
				int neighbor = ((Integer) node.items.elementAt(next)).intValue();
				boolean visited = false;

				for (int j = 0; j < path.size(); ++j) {
					if (((Integer) path.elementAt(j)).intValue() == neighbor) {
						visited = true;
					}
				}

				// Nodes already on the path are skipped, which stops cycles.
				if (!visited) {
					path.addElement(new Integer(neighbor));
					next = 0;
				} else {
					++next;
				}
			}
		}
	}

	private void drawRouteSegment(Graphics graphics, int from, int to, int index) {
		// Group routes use the group's colour and pending units (-1) use a fixed one; any other
		// index keeps the current colour.
		if (index >= 0 && index < SquadMenu.groupColors.length) {
			graphics.setColor(SquadMenu.groupColors[index]);
		} else if (index == -1) {
			graphics.setColor(12318338);
		}

		int fromX = ((GameContext) locations.elementAt(from)).offsetX;
		int fromY = ((GameContext) locations.elementAt(from)).offsetY;
		int toX = ((GameContext) locations.elementAt(to)).offsetX;
		int toY = ((GameContext) locations.elementAt(to)).offsetY;
		// shift each group's line a little so parallel routes don't overlap
		int shiftX = 6 * MathUtil.cos(360 * (index + 1) / (SquadMenu.groupColors.length + 2)) / 1000;
		int shiftY = 6 * MathUtil.sin(360 * (index + 1) / (SquadMenu.groupColors.length + 2)) / 1000;
		graphics.drawLine(fromX + shiftX, fromY + shiftY, toX + shiftX, toY + shiftY);
		// A small 4 pixel disc marks the start of each segment.
		graphics.fillArc(fromX + shiftX - 2, fromY + shiftY - 2, 4, 4, 0, 360);
	}

	/**
	 * Draws nothing when both ends coincide, which happens when move selection starts with the
	 * cursor on moveSource.
	 */
	private void drawArrow(Graphics graphics, int from, int to) {
		graphics.setColor(16777215);
		int fromX = ((GameContext) locations.elementAt(from)).offsetX;
		int fromY = ((GameContext) locations.elementAt(from)).offsetY;
		int toX = ((GameContext) locations.elementAt(to)).offsetX;
		int toY = ((GameContext) locations.elementAt(to)).offsetY;
		int dx = toX - fromX;
		int dy = toY - fromY;
		int length;
		if ((length = MathUtil.isqrt(dx * dx + dy * dy)) == 0) {
			;
		} else {
			// The base is 3 pixels to each side of the start, along the perpendicular (-dy,
			// dx)/length. From (0,0) to (30,40): length 50, base points (-2,1) and (2,-1).
			graphics.fillTriangle(toX, toY, fromX - 3 * dy / length, fromY + 3 * dx / length, fromX + 3 * dy / length, fromY - 3 * dx / length);
			// A second triangle with its base moved 4/5 of the way toward the target (24,32 in the
			// example) forms the arrowhead.
			graphics.fillTriangle(toX, toY, fromX - 3 * dy / length + dx * 4 / 5, fromY + 3 * dx / length + dy * 4 / 5, fromX + 3 * dy / length + dx * 4 / 5, fromY - 3 * dx / length + dy * 4 / 5);
		}
	}
}
