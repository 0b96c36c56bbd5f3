/*
 * Runs the city map screen: a 16 by 14 grid of 11-pixel tiles, drawn from pixel row 6, that holds
 * the Building entries of objectList.servers. start puts the screen in state 1, where paint loads
 * images, sprites and a font in stages through canvas.resourceLoader; stage 5 switches to state 2,
 * where each paint draws the map for the current mode (0 browsing, 2 build menu, 3 placing
 * newBuilding) and then calls handleInput. Key 3 runs advanceTurn, which raises construction
 * stages, advances and completes actions, refreshes add-on flags and spawns type 39 units.
 * selectedIndex points into the same list, so every removal adjusts or resets it. This class only
 * ever clears objectList and slotTable, so both must be assigned from outside before they are
 * read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CityScreen {

	/**
	 * Only stores the canvas; the font, sprites and images are obtained later, by start and by the
	 * loading stages of paint.
	 */
	public CityScreen(MainCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Prepares a fresh visit: the sprite cache and placement cursor are recreated, the selection
	 * is cleared, and state 1 makes the next paint begin loading.
	 */
	public final void start() {
		this.fontManager = this.canvas.fontRenderer;
		this.menuIndex = 0;
		this.sprites = new BuildingSprites();
		this.newBuilding = new Building();
		// The cursor starts at tile (8, 7), the middle of the 16 by 14 grid; initNewBuilding later
		// pulls it back inside if the chosen type is too wide or too tall.
		this.newBuilding.tileX = 8;
		this.newBuilding.tileY = 7;
		this.selectedIndex = -1;
		// The displayed counters start equal to the real values, so drawResources only animates
		// changes made while the screen is open.
		this.shownMinerals = this.canvas.settings.currentPlayer().minerals;
		this.shownGas = this.canvas.settings.currentPlayer().gas;
		this.canvas.resourceLoader.reset();
		this.canvas.resetTimer();
		this.menuShown = false;
		this.state = 1;
	}

	/**
	 * Partial teardown before handing over to the options screen: map data, sprite cache and
	 * cursor are dropped, while images and the font stay loaded. sprites is checked before
	 * release, so a second call only repeats the null assignments.
	 */
	private void reset() {
		this.objectList = null;
		this.slotTable = null;
		if (this.sprites != null) {
			this.sprites.release();
		}

		this.sprites = null;
		this.newBuilding = null;
		this.canvas.resetTimer();
	}

	/**
	 * Full teardown: everything reset does, plus dropping every image and giving back font slot 2,
	 * which loading took with loadFont(2). fontManager stays null until start runs, so the font is
	 * released only after start has been called.
	 */
	public final void release() {
		this.background = null;
		this.creepSlush = null;
		this.hatcherySlush = null;
		this.pylonArea = null;
		this.newBuildingMask = null;
		this.actionBar = null;
		if (this.fontManager != null) {
			this.fontManager.releaseFont(2);
			this.fontManager = null;
		}

		this.objectList = null;
		this.slotTable = null;
		if (this.sprites != null) {
			this.sprites.release();
		}

		this.sprites = null;
		this.newBuilding = null;
		this.buildingIcons = null;
		this.actionIcons = null;
		this.canvas.resetTimer();
	}

	public final void paint(Graphics g, long timeStep) {
		// The whole canvas is cleared to black each frame, so both the loading view and the map
		// are drawn on a blank screen.
		g.setColor(0);
		g.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
		switch (this.state) {
		case 1:
			// resources are loaded in stages, one step per frame
			try {
				// Each stage pairs two checks: drawLoading(n, label, progress value, g) draws the
				// loading view, and when it returns true the stage's loading code runs; once the
				// stage's images exist, isReady(n) leads to unloadStage. The null checks keep an
				// image from being created again when a stage's code runs on several frames.
				if (this.canvas.resourceLoader.isReady(0) && this.background != null) {
					this.canvas.resourceLoader.unloadStage();
				}
				if (this.canvas.resourceLoader.drawLoading(0, "Location Field", 0, g) && this.background == null) {
					this.background = Image.createImage("/location/location_bg.png");
				}
				if (this.canvas.resourceLoader.isReady(1) && this.newBuildingMask != null && this.actionBar != null) {
					this.canvas.resourceLoader.unloadStage();
				}
				if (this.canvas.resourceLoader.drawLoading(1, "Stuff", 30, g)) {
					if (this.newBuildingMask == null) {
						this.newBuildingMask = Image.createImage("/location/mask_new_building.png");
					}
					if (this.actionBar == null) {
						this.actionBar = Image.createImage("/location/action_bar.png");
					}
				}
				if (this.canvas.resourceLoader.drawLoading(2, "Buildings", 40, g)) {
					// Stage 2 preloads each building's sprite, finished or unfinished by stage,
					// except that types 27, 35 and 37 running actions 56, 57 and 55 get the
					// unfinished one, as drawBuildings draws them. It also loads sprite 39 and the
					// overlay images the present buildings need, so drawSlush and drawPylonAreas
					// find them set.
					for (int i = 0; i < this.objectList.servers.size(); i++) {
						Building building = (Building) this.objectList.servers.elementAt(i);
						if (building.type == 27 && building.action == 56 || building.type == 35 && building.action == 57
								|| building.type == 37 && building.action == 55) {
							this.sprites.loadUnfinished(building.type);
						} else if (building.stage == BuildingData.completeStage[building.type]) {
							this.sprites.loadFinished(building.type);
						} else {
							this.sprites.loadUnfinished(building.type);
						}
						if (building.type == 27 && building.stage == BuildingData.completeStage[building.type]
								|| building.type == 35 || building.type == 36) {
							this.sprites.loadFinished(39);
						}
						if ((building.type == 27 && building.stage == BuildingData.completeStage[building.type]
								|| building.type == 35 || building.type == 36) && this.hatcherySlush == null) {
							this.hatcherySlush = Image.createImage("/location/slush_hatchery.png");
						}
						if ((building.type == 37 && building.stage == BuildingData.completeStage[building.type]
								|| building.type == 38) && this.creepSlush == null) {
							this.creepSlush = Image.createImage("/location/slush_creep.png");
						}
						if (building.type == 3 && building.stage == BuildingData.completeStage[building.type]
								&& this.pylonArea == null) {
							this.pylonArea = Image.createImage("/location/pylon_area.png");
						}
					}

					// With at least one building the first entry becomes selected; an empty map
					// keeps selectedIndex at -1, which the drawing and input paths check before
					// indexing.
					if (this.objectList.servers.size() > 0) {
						this.selectedIndex = 0;
					}
				}
				if (this.canvas.resourceLoader.isReady(3) && this.buildingIcons != null && this.actionIcons != null) {
					this.canvas.resourceLoader.unloadStage();
				}
				if (this.canvas.resourceLoader.drawLoading(3, "Icons", 75, g)) {
					if (this.buildingIcons == null) {
						// Icon sheets depend on the race; the Zerg sheets are the fallback when
						// the race is neither Protoss nor Terran.
						if (this.canvas.settings.isProtoss()) {
							this.buildingIcons = Image.createImage("/location/icons_buildings_protoss.png");
						} else if (this.canvas.settings.isTerran()) {
							this.buildingIcons = Image.createImage("/location/icons_buildings_terran.png");
						} else {
							this.buildingIcons = Image.createImage("/location/icons_buildings_zerg.png");
						}
					}
					if (this.actionIcons == null) {
						if (this.canvas.settings.isProtoss()) {
							this.actionIcons = Image.createImage("/location/icons_actions_protoss.png");
						} else if (this.canvas.settings.isTerran()) {
							this.actionIcons = Image.createImage("/location/icons_actions_terran.png");
						} else {
							this.actionIcons = Image.createImage("/location/icons_actions_zerg.png");
						}
					}
				}
				// Stage 4 has no drawLoading call: as soon as the loader reports it ready, font
				// slot 2, used for all text on this screen, is loaded.
				if (this.canvas.resourceLoader.isReady(4)) {
					this.fontManager.loadFont(2);
					this.canvas.resourceLoader.unloadStage();
				}
				// Stage 5 ends loading: the screen enters state 2 in mode 0, and the loader is
				// reset for its next use.
				if (this.canvas.resourceLoader.isReady(5)) {
					this.setState(2);
					this.setMode(0);
					this.canvas.resourceLoader.reset();
				}
				this.canvas.resourceLoader.advanceIfDone();
				// Case 1 has no break, so these returns are what keep the map code of case 2 from
				// running during loading.
				return;
			} catch (Throwable throwable) {
				this.canvas.midlet.mErrorReporter.report("City.paint()", throwable.toString());
				return;
			}

		case 2:
			// Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor used for every image and
			// region on this screen.
			g.drawImage(this.background, 0, 0, 20);
			switch (this.mode) {
			case 0:
				// Drawing order matters: slush lies under everything, pylon areas and the
				// selection ring under the buildings, and the resource panel, action bar and menu
				// overlay on top.
				this.drawSlush(g);
				if (this.selectedIndex != -1) {
					Building selected;
					// Pylon areas are shown only while a completed type 3 of the local player is
					// selected.
					if ((selected = (Building) this.objectList.servers.elementAt(this.selectedIndex)).type == 3
							&& selected.owner == this.canvas.settings.playerId
							&& selected.stage == BuildingData.completeStage[selected.type]) {
						this.drawPylonAreas(g);
					}
					g.setColor(0x249824);
					// Tile to pixel is x = tileX * 11 and y = 6 + tileY * 11; a 2 by 2 building at
					// tile (3, 4) gets a 22 by 22 ring at (33, 50).
					g.drawArc(0 + selected.tileX * 11, 6 + selected.tileY * 11,
							BuildingData.width[selected.type] * 11, BuildingData.height[selected.type] * 11, 0, 360);
				}
				this.drawBuildings(g);
				this.drawResources(g, timeStep);
				this.drawActionBar(g);
				if (this.menuShown) {
					// This overlay is opened by keys 11 or 18 and closed by the back key in
					// handleInput.
					this.canvas.lobby.drawOverlay(g, 2);
				}
				break;

			case 2:
				// In mode 2 the map stays visible behind the build menu, but the resource panel
				// and action bar are not drawn.
				this.drawSlush(g);
				this.drawBuildings(g);
				this.drawBuildMenu(g);
				break;

			case 3:
				this.drawSlush(g);
				// While a Protoss player places anything but type 2, pylon areas are shown as a
				// guide for the pylon rule in positionValid.
				if (this.canvas.settings.isProtoss() && this.newBuilding.type != 2) {
					this.drawPylonAreas(g);
				}
				this.drawBuildings(g);
				this.drawResources(g, timeStep);
				// The preview is drawn last, and drawing it also recomputes placementValid.
				this.drawNewBuilding(g);
				break;

			default:
				break;
			}
			// Input is handled after drawing, so any change it makes shows on the next frame.
			this.handleInput();
			break;

		default:
			break;
		}
	}

	private void drawBuildings(Graphics g) {
		// draw row by row so lower buildings overlap upper ones
		for (int row = 0; row < 14; row++) {
			// Each building is drawn on the pass whose row equals its top row tileY, so the list
			// is scanned once per row, 14 times per frame.
			for (int i = 0; i < this.objectList.servers.size(); i++) {
				if (((Building) this.objectList.servers.elementAt(i)).tileY == row) {
					Building building;
					// Sprite choice: types 27, 35 and 37 running actions 56, 57 and 55, and type
					// 39 with any action, use the unfinished sprite; otherwise a building at its
					// complete stage gets the finished one.
					if ((building = (Building) this.objectList.servers.elementAt(i)).type == 27 && building.action == 56
							|| building.type == 35 && building.action == 57 || building.type == 37 && building.action == 55) {
						this.sprites.drawUnfinished(building.type, g, 0 + building.tileX * 11, 6 + building.tileY * 11);
					} else if (building.type == 39 && building.action != -1) {
						this.sprites.drawUnfinished(building.type, g, 0 + building.tileX * 11, 6 + building.tileY * 11);
					} else if (building.stage == BuildingData.completeStage[building.type]) {
						this.sprites.drawFinished(building.type, g, 0 + building.tileX * 11, 6 + building.tileY * 11);
					} else {
						this.sprites.drawUnfinished(building.type, g, 0 + building.tileX * 11, 6 + building.tileY * 11);
					}
					// Only types with a positive maxCharge get the upper bar, which also keeps the
					// division by maxCharge away from zero. That bar sits two bar heights above
					// the footprint's bottom edge, just over the health bar.
					if (BuildingData.maxCharge[building.type] > 0) {
						g.setColor(0x6f6f6f);
						g.drawRect(0 + building.tileX * 11 + 1,
								6 + (building.tileY + BuildingData.height[building.type]) * 11 - 2 * this.barHeight - 1,
								BuildingData.width[building.type] * 11 - 2, this.barHeight - 1);
						g.setColor(0x175fd6);
						// Bar lengths are full width times value divided by maximum, multiplying
						// first so integer division keeps the fraction: at width 3 (33 px) and
						// charge 40 of 80 the outline is 33 * 40 / 80 - 2 = 14 px wide.
						g.drawRect(0 + building.tileX * 11 + 1,
								6 + (building.tileY + BuildingData.height[building.type]) * 11 - 2 * this.barHeight - 1,
								BuildingData.width[building.type] * 11 * building.charge / BuildingData.maxCharge[building.type] - 2,
								this.barHeight - 1);
					}
					g.setColor(0x6f6f6f);
					g.drawRect(0 + building.tileX * 11 + 1,
							6 + (building.tileY + BuildingData.height[building.type]) * 11 - this.barHeight,
							BuildingData.width[building.type] * 11 - 2, this.barHeight - 1);
					// Health colour uses thirds of maxHealth: with a maximum of 90, health above
					// 60 is green, above 30 yellow, and 30 or less red.
					if (building.health > BuildingData.maxHealth[building.type] * 2 / 3) {
						g.setColor(0x37aa37);
					} else if (building.health > BuildingData.maxHealth[building.type] / 3) {
						g.setColor(0xfcd640);
					} else {
						g.setColor(0xb81111);
					}
					g.drawRect(0 + building.tileX * 11 + 1,
							6 + (building.tileY + BuildingData.height[building.type]) * 11 - this.barHeight,
							BuildingData.width[building.type] * 11 * building.health / BuildingData.maxHealth[building.type] - 2,
							this.barHeight - 1);
				}
			}

		}

	}

	/**
	 * Draws the overlay images under buildings: the hatchery one for completed type 27 and any
	 * type 35 or 36, the creep one for completed type 37 and any type 38, each shifted up and left
	 * from the building's tile. These are the same sets inCreepRange treats as creep sources.
	 */
	private void drawSlush(Graphics g) {
		for (int i = 0; i < this.objectList.servers.size(); i++) {
			Building building;
			if ((building = (Building) this.objectList.servers.elementAt(i)).type == 27
					&& building.stage == BuildingData.completeStage[building.type]
					|| building.type == 35 || building.type == 36) {
				g.drawImage(this.hatcherySlush, 0 + building.tileX * 11 - 71, 6 + building.tileY * 11 - 46, 20);
			}
			if (building.type == 37 && building.stage == BuildingData.completeStage[building.type] || building.type == 38) {
				g.drawImage(this.creepSlush, 0 + building.tileX * 11 - 63, 6 + building.tileY * 11 - 47, 20);
			}
		}

	}

	private void drawPylonAreas(Graphics g) {
		g.setColor(0x37495f);
		for (int i = 0; i < this.objectList.servers.size(); i++) {
			Building building;
			// Only completed type 3 buildings of the local player get an area image, the same set
			// positionValid accepts as pylons.
			if ((building = (Building) this.objectList.servers.elementAt(i)).type == 3
					&& building.owner == this.canvas.settings.playerId
					&& building.stage == BuildingData.completeStage[building.type]) {
				// The position is moved to an even pixel with p - p % 2; Java's remainder keeps
				// the sign, so positive p rounds down and negative p rounds up: tileX 6 gives 11 -
				// 1 = 10, tileX 4 gives -11 - (-1) = -10.
				g.drawImage(this.pylonArea, 0 + building.tileX * 11 - 55
						- (0 + building.tileX * 11 - 55) % 2,
						6 + building.tileY * 11 - 44 - (6 + building.tileY * 11 - 44) % 2, 20);
			}
		}

	}

	private void drawNewBuilding(Graphics g) {
		// placementValid starts true and any blocked tile below clears it, so after each frame it
		// tells whether the whole footprint is placeable; placeBuilding acts on the value from the
		// last drawn frame.
		this.placementValid = true;
		this.sprites.drawFinished(this.newBuilding.type, g, 0 + this.newBuilding.tileX * 11,
				6 + this.newBuilding.tileY * 11);
		// Types that must go on a type 1 plot get every plot outlined in green, so the player can
		// see where they fit.
		if (this.newBuilding.type == 4 || this.newBuilding.type == 16 || this.newBuilding.type == 29) {
			for (int i = 0; i < this.objectList.servers.size(); i++) {
				Building building;
				if ((building = (Building) this.objectList.servers.elementAt(i)).type == 1) {
					g.setColor(0x6bc940);
					g.drawRect(0 + building.tileX * 11, 6 + building.tileY * 11,
							BuildingData.width[building.type] * 11, BuildingData.height[building.type] * 11);
				}
			}

		}
		int extraRow = 0;
		// Type 27 checks one extra row under its footprint, the same extra row positionFree
		// reserves for types 27, 35 and 36.
		if (this.newBuilding.type == 27) {
			extraRow = 1;
		}
		for (int x = this.newBuilding.tileX; x < this.newBuilding.tileX + BuildingData.width[this.newBuilding.type]; x++) {
			for (int y = this.newBuilding.tileY; y < this.newBuilding.tileY + BuildingData.height[this.newBuilding.type] + extraRow; y++) {
				if (this.positionValid(x, y)) {
					// The mask region starts at x 0 for a valid tile and at x 12 for a blocked
					// one, shifted by the tile's offset parity (0 or 1 pixel on each axis) so
					// neighbouring tiles alternate; the tile at offset (1, 0) reads from (1, 0) or
					// (13, 0).
					g.drawRegion(this.newBuildingMask, 0 + (x - this.newBuilding.tileX) % 2,
							0 + (y - this.newBuilding.tileY) % 2, 11, 11, 0,
							0 + x * 11, 6 + y * 11, 20);
				} else {
					this.placementValid = false;
					g.drawRegion(this.newBuildingMask, 12 + (x - this.newBuilding.tileX) % 2,
							0 + (y - this.newBuilding.tileY) % 2, 11, 11, 0,
							0 + x * 11, 6 + y * 11, 20);
				}
			}

		}

	}

	/**
	 * Draws a header and one 16-pixel row per build option of the current race. Row i is labelled
	 * with its index because digit key i picks that row in mode 2. Options whose prerequisite is
	 * missing use the second icon row (y 16) and dashes instead of the name; costs are printed on
	 * every row.
	 */
	private void drawBuildMenu(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 11);
		this.fontManager.drawText(2, g, "To build:", 20, 2);
		this.fontManager.drawText(2, g, "Min/Gas", 129, 2);
		g.setColor(0xef4763);
		g.drawLine(10, 10, 156, 10);
		int[] options = BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race);
		for (int i = 0; i < options.length; i++) {
			// The highlight is drawn before the row's icon and text so they stay on top; for row 2
			// it covers y 44 to 57.
			if (i == this.menuIndex) {
				g.setColor(0xffffff);
				g.fillRect(6, 13 + i * 16 - 1, 170, 14);
			}
			if (this.canBuildUnit(options[i])) {
				g.drawRegion(this.buildingIcons, BuildingData.menuIcon[options[i]] * 16, 0, 16, 16, 0,
						5, 12 + i * 16, 20);
				this.fontManager.drawText(2, g, new StringBuffer().append(i).append(" ").append(BuildingData.displayNames[options[i]])
						.toString(), 25, 15 + i * 16);
			} else {
				g.drawRegion(this.buildingIcons, BuildingData.menuIcon[options[i]] * 16, 16, 16, 16, 0,
						5, 12 + i * 16, 20);
				this.fontManager.drawText(2, g, new StringBuffer().append(i).append(" --------").toString(),
						25, 18 + i * 16);
			}
			this.fontManager.drawText(2, g, new StringBuffer().append("").append(BuildingData.mineralCost[options[i]]).toString(),
					129, 15 + i * 16);
			this.fontManager.drawText(2, g, "/", 147, 15 + i * 16);
			this.fontManager.drawText(2, g, new StringBuffer().append("").append(BuildingData.gasCost[options[i]]).toString(),
					153, 15 + i * 16);
		}

	}

	private boolean positionValid(int i, int j) {
		// these types can only be placed on an existing plot (type 1)
		if (this.newBuilding.type == 4 || this.newBuilding.type == 16 || this.newBuilding.type == 29) {
			// This looks for a type 1 plot starting exactly at the cursor tile (newBuilding.tileX,
			// tileY), not at (i, j), so every tile of the footprint gets the same answer and
			// positionFree is not reached for these types.
			for (int k = 0; k < this.objectList.servers.size(); k++) {
				Building plot;
				if ((plot = (Building) this.objectList.servers.elementAt(k)).type == 1
						&& plot.tileX == this.newBuilding.tileX
						&& plot.tileY == this.newBuilding.tileY) {
					return true;
				}
			}

			return false;
		}
		// category 3 needs a finished own pylon nearby
		if (BuildingData.category[this.newBuilding.type] == 3 && this.newBuilding.type != 3 && this.newBuilding.type != 2) {
			boolean flag = false;
			for (int l = 0; l < this.objectList.servers.size(); l++) {
				Building pylon;
				if ((pylon = (Building) this.objectList.servers.elementAt(l)).type == 3
						&& pylon.stage == BuildingData.completeStage[pylon.type]
						&& pylon.owner == this.canvas.settings.playerId) {
					// Worked case: a pylon at (5, 5) and tile (9, 6) give difference -1; the tile
					// lies right of the pylon, 4 columns away, within 6, so flag becomes true and
					// the scan stops.
					switch (pylon.tileY - j) {
					case 4:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 2 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 3;
						break;

					case 3:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 3 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 4;
						break;

					case 2:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 4 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 5;
						break;

					case 1:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 5 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 6;
						break;

					case 0:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 5 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 6;
						break;

					case -1:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 5 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 6;
						break;

					case -2:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 5 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 6;
						break;

					case -3:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 4 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 5;
						break;

					case -4:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 3 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 4;
						break;

					case -5:
						flag = pylon.tileX >= i && Math.abs(pylon.tileX - i) <= 2 || pylon.tileX < i
								&& Math.abs(pylon.tileX - i) <= 3;
						break;

					default:
						break;
					}
					// The first covering pylon ends the search; pylons in rows outside the table
					// leave flag unchanged, which is still false at that point.
					if (flag) {
						break;
					}
				}
			}

			if (!flag) {
				return false;
			}
		}
		// category 2 must stand on creep, all others must not
		if (BuildingData.category[this.newBuilding.type] == 2) {
			// Category 2 tiles must be on creep, except that type 27 skips this test; every other
			// category is refused on creep tiles.
			if (this.newBuilding.type != 27 && !this.inCreepRange(i, j)) {
				return false;
			}
		} else if (this.inCreepRange(i, j)) {
			return false;
		}
		// Last, the tile must be inside the grid and not covered by any building.
		return this.positionFree(i, j);
	}

	/**
	 * Tests one tile: inside the 16 by 14 grid and outside every building's rectangle. Types 27,
	 * 35 and 36 claim one more row below their height, so a 2 by 2 type 27 at (3, 4) covers
	 * columns 3 to 4 and rows 4 to 6.
	 */
	private boolean positionFree(int i, int j) {
		if (i >= 0 && j >= 0 && i < 16 && j < 14) {
			for (int k = 0; k < this.objectList.servers.size(); k++) {
				Building building = (Building) this.objectList.servers.elementAt(k);
				int extraRow = 0;
				if (building.type == 27 || building.type == 35 || building.type == 36) {
					extraRow = 1;
				}
				// Written as not-outside: the tile is covered unless it lies left of, right of,
				// above or below the building's tiles.
				if (!(building.tileX > i || building.tileX + BuildingData.width[building.type] - 1 < i
						|| building.tileY > j || building.tileY + (BuildingData.height[building.type] + extraRow) - 1 < j)) {
					return false;
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Tells whether tile (i, j) is on creep from any source. Completed type 37 and any type 38
	 * spread over row differences tileY - j from -5 to 4, reaching one column further right than
	 * left; completed type 27 and any type 35 or 36 spread from -6 to 4, reaching three columns
	 * further right than left.
	 */
	private boolean inCreepRange(int i, int j) {
		boolean flag = false;
		for (int k = 0; k < this.objectList.servers.size(); k++) {
			Building building;
			if ((building = (Building) this.objectList.servers.elementAt(k)).type == 37
					&& building.stage == BuildingData.completeStage[building.type] || building.type == 38) {
				switch (building.tileY - j) {
				case -5:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 1 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 2;
					break;

				case -4:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 3 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 4;
					break;

				case -3:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 4 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 5;
					break;

				case -2:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 5 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 6;
					break;

				case -1:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 5 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 6;
					break;

				case 0:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 5 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 6;
					break;

				case 1:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 5 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 6;
					break;

				case 2:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 4 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 5;
					break;

				case 3:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 3 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 4;
					break;

				case 4:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 1 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 2;
					break;

				default:
					break;
				}
			} else if (building.type == 27 && building.stage == BuildingData.completeStage[building.type]
					|| building.type == 35 || building.type == 36) {
				// Worked case: a type 35 at (6, 3) and tile (12, 5) give difference -2; the tile
				// is 6 columns to the right, within 9, so it is on creep.
				switch (building.tileY - j) {
				case -6:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 0 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 3;
					break;

				case -5:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 3 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 6;
					break;

				case -4:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 4 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 7;
					break;

				case -3:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 5 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 8;
					break;

				case -2:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 6 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 9;
					break;

				case -1:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 6 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 9;
					break;

				case 0:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 6 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 9;
					break;

				case 1:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 5 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 8;
					break;

				case 2:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 4 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 7;
					break;

				case 3:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 3 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 6;
					break;

				case 4:
					flag = building.tileX >= i && Math.abs(building.tileX - i) <= 0 || building.tileX < i
							&& Math.abs(building.tileX - i) <= 3;
					break;

				default:
					break;
				}
			}
			// As in the pylon test, the first covering source ends the search and sources in rows
			// outside the tables leave flag false.
			if (flag) {
				break;
			}
		}

		if (!flag) {
			return false;
		}
		return true;
	}

	/**
	 * An option is buildable when it has no prerequisite (-1) or the local player owns at least
	 * one unit of the required type, counted by settings.countUnits rather than by scanning the
	 * map. advanceTurn raises the owner's unitCounts entry only when a building reaches its
	 * complete stage.
	 */
	private boolean canBuildUnit(int i) {
		if (BuildingData.requiredBuilding[i] == -1) {
			return true;
		}
		if (this.countOwned(BuildingData.requiredBuilding[i]) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Counts for the local player only, whoever owns the building being looked at.
	 */
	private int countOwned(int i) {
		return this.canvas.settings.countUnits(this.canvas.settings.playerId, i);
	}

	/**
	 * Keys are indices into canvas.inputController. Within a mode the first matching branch acts
	 * and returns, so at most one key is handled per frame and branch order sets priority; in mode
	 * 0 the back key closes the menu overlay before any other key is looked at.
	 */
	private void handleInput() {
		switch (this.mode) {
		case 0:
			if (this.menuShown && this.canvas.inputController.consumeBack()) {
				this.menuShown = false;
				return;
			}
			if (this.canvas.inputController.isPressed(11) || this.canvas.inputController.isPressed(18)) {
				this.menuShown = true;
				return;
			}
			// Both ways to the options screen call reset first, so the sprite cache and cursor
			// come back only through start. Key 0 sets the options mode before show, while keys 10
			// and 17 call open and set the mode after it.
			if (this.canvas.inputController.isPressed(10) || this.canvas.inputController.isPressed(17)) {
				this.reset();
				this.canvas.optionsScreen.open();
				this.canvas.optionsScreen.mode = 2;
				return;
			}
			if (this.canvas.inputController.isPressed(0)) {
				this.reset();
				this.canvas.optionsScreen.mode = 2;
				this.canvas.optionsScreen.show();
				return;
			}
			// Key 1 opens the build menu; if the remembered option is not buildable, the highlight
			// first steps back until it lands on a buildable one.
			if (this.canvas.inputController.isPressed(1)) {
				if (!this.canBuildUnit(BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race)[this.menuIndex])) {
					this.selectPrevOption();
				}
				this.setMode(2);
				return;
			}
			// Direction keys act when pressed or held, so holding one moves the selection once per
			// frame.
			if (this.canvas.inputController.isPressed(15) || this.canvas.inputController.isHeld(15)) {
				this.selectUp();
				return;
			}
			if (this.canvas.inputController.isPressed(16) || this.canvas.inputController.isHeld(16)) {
				this.selectDown();
				return;
			}
			if (this.canvas.inputController.isPressed(13) || this.canvas.inputController.isHeld(13)) {
				this.selectLeft();
				return;
			}
			if (this.canvas.inputController.isPressed(14) || this.canvas.inputController.isHeld(14)) {
				this.selectRight();
				return;
			}
			if (this.canvas.inputController.isPressed(3)) {
				this.advanceTurn();
				return;
			}
			// Keys 4 to 9 act only on a selected building the local player owns, key i using
			// upgradeOptions[i - 4]. A building under construction reacts only to key 9, which
			// removes it with a full refund. An idle completed building starts the option in that
			// slot if one exists; options 9, 10 and 11 are accepted only while its flag is 0 or
			// less. A busy building reacts only to key 9, which cancels the running action.
			if (this.selectedIndex != -1) {
				Building selected;
				if ((selected = (Building) this.objectList.servers.elementAt(this.selectedIndex)).owner == this.canvas.settings.playerId) {
					// keys 4..9 map to the six action slots, key 9 also cancels
					for (int i = 4; i <= 9; i++) {
						if (this.canvas.inputController.isPressed(i)) {
							if (selected.stage < BuildingData.completeStage[selected.type]) {
								if (i == 9) {
									this.cancelBuilding();
								}
							} else {
								if (selected.action == -1) {
									if (BuildingData.upgradeOptions[i - 4][selected.type] != -1
											&& (BuildingData.upgradeOptions[i - 4][selected.type] != 9
											&& BuildingData.upgradeOptions[i - 4][selected.type] != 10
											&& BuildingData.upgradeOptions[i - 4][selected.type] != 11 || selected.flag <= 0)) {
										this.tryStartAction(BuildingData.upgradeOptions[i - 4][selected.type]);
									}
									// After any attempt on an idle building the method returns, so
									// one frame starts at most one action.
									return;
								}
								if (i == 9) {
									this.cancelAction();
								}
							}
						}
					}

				}
				return;
			}
			break;

		case 2:
			// Keys 10 or 17 leave the menu without placing; key 12 confirms the highlighted
			// option. Costs are checked here so the notice comes at once, and placeBuilding checks
			// them again before paying.
			if (this.canvas.inputController.isPressed(10) || this.canvas.inputController.isPressed(17)) {
				this.setMode(0);
				return;
			}
			if (this.canvas.inputController.isPressed(12)) {
				if (BuildingData.mineralCost[BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race)[this.menuIndex]] > this.canvas.settings.currentPlayer().minerals) {
					this.canvas.notificationOverlay.show("Not enough minerals.");
					return;
				}
				if (BuildingData.gasCost[BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race)[this.menuIndex]] > this.canvas.settings.currentPlayer().gas) {
					this.canvas.notificationOverlay.show("Not enough gas.");
					return;
				}
				this.initNewBuilding();
				this.setMode(3);
				return;
			}
			if (this.canvas.inputController.isPressed(15) || this.canvas.inputController.isHeld(15)) {
				this.selectPrevOption();
				return;
			}
			if (this.canvas.inputController.isPressed(16) || this.canvas.inputController.isHeld(16)) {
				this.selectNextOption();
				return;
			}
			// Digit keys 0 to 9 pick row i directly, but only buildable rows; with 12 options,
			// rows 10 and 11 are reached only with up and down. A failed cost check ends the scan
			// with a notice instead of entering placement.
			int[] options = BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race);
			for (int i = 0; i < Math.min(options.length, 10); i++) {
				if (!this.canBuildUnit(options[i]) || !this.canvas.inputController.isPressed(i)) {
					continue;
				}
				this.menuIndex = i;
				if (BuildingData.mineralCost[options[this.menuIndex]] > this.canvas.settings.currentPlayer().minerals) {
					this.canvas.notificationOverlay.show("Not enough minerals.");
					break;
				}
				if (BuildingData.gasCost[options[this.menuIndex]] > this.canvas.settings.currentPlayer().gas) {
					this.canvas.notificationOverlay.show("Not enough gas.");
					break;
				}
				this.initNewBuilding();
				this.setMode(3);
				break;
			}

			return;

		case 3:
			// Mode 3 moves the cursor one tile per frame while keeping the footprint in the grid:
			// a type 3 tiles tall can move down until tileY is 11, since 11 + 3 = 14 blocks the
			// next step.
			if (this.canvas.inputController.isPressed(10) || this.canvas.inputController.isPressed(17)) {
				this.setMode(0);
				return;
			}
			// Key 12 places only if the last drawn preview found every tile valid.
			if (this.canvas.inputController.isPressed(12)) {
				this.placeBuilding();
				return;
			}
			if (this.canvas.inputController.isPressed(15) || this.canvas.inputController.isHeld(15)) {
				if (this.newBuilding.tileY - 1 >= 0) {
					this.newBuilding.tileY--;
				}
				return;
			}
			if (this.canvas.inputController.isPressed(16) || this.canvas.inputController.isHeld(16)) {
				if (this.newBuilding.tileY + BuildingData.height[this.newBuilding.type] < 14) {
					this.newBuilding.tileY++;
				}
				return;
			}
			if (this.canvas.inputController.isPressed(13) || this.canvas.inputController.isHeld(13)) {
				if (this.newBuilding.tileX - 1 >= 0) {
					this.newBuilding.tileX--;
				}
				return;
			}
			if ((this.canvas.inputController.isPressed(14) || this.canvas.inputController.isHeld(14))
					&& this.newBuilding.tileX + BuildingData.width[this.newBuilding.type] < 16) {
				this.newBuilding.tileX++;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Switches the shared cursor to the highlighted option's type. The cursor keeps its last tile,
	 * so it is pulled left or up just enough for the footprint to fit: width 4 at tileX 14 moves
	 * to tileX 12. The finished sprite is loaded because drawNewBuilding draws the preview with
	 * it.
	 */
	private void initNewBuilding() {
		this.newBuilding.setType(BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race)[this.menuIndex]);
		if (this.newBuilding.tileX + BuildingData.width[this.newBuilding.type] > 16) {
			this.newBuilding.tileX = 16 - BuildingData.width[this.newBuilding.type];
		}
		if (this.newBuilding.tileY + BuildingData.height[this.newBuilding.type] > 14) {
			this.newBuilding.tileY = 14 - BuildingData.height[this.newBuilding.type];
		}
		try {
			this.sprites.loadFinished(BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race)[this.menuIndex]);
		} catch (Throwable throwable) {
			this.canvas.midlet.mErrorReporter.report("City.InitNewBuilding()", throwable.toString());
		}
		// placementValid stays false until drawNewBuilding has run, so placement waits for a
		// checked preview.
		this.placementValid = false;
	}

	/**
	 * Pays the cost and adds a new map object with the cursor's tile, the local player as owner
	 * and the cursor's type; the cursor object itself stays out of the list and is reused. Mode 0
	 * follows with the selection on the last list entry.
	 */
	private void placeBuilding() {
		if (!this.placementValid) {
			return;
		}
		if (BuildingData.mineralCost[this.newBuilding.type] > this.canvas.settings.currentPlayer().minerals) {
			this.canvas.notificationOverlay.show("Not enough minerals.");
			return;
		}
		if (BuildingData.gasCost[this.newBuilding.type] > this.canvas.settings.currentPlayer().gas) {
			this.canvas.notificationOverlay.show("Not enough gas.");
			return;
		}
		this.canvas.settings.currentPlayer().minerals -= BuildingData.mineralCost[this.newBuilding.type];
		this.canvas.settings.currentPlayer().gas -= BuildingData.gasCost[this.newBuilding.type];
		this.objectList.addObject(this.newBuilding.tileX, this.newBuilding.tileY, this.canvas.settings.playerId,
				this.newBuilding.type, 1, 0, 0);
		try {
			this.sprites.loadUnfinished(this.newBuilding.type);
		} catch (Throwable throwable) {
			this.canvas.midlet.mErrorReporter.report("City.PutNewBuilding()", throwable.toString());
		}
		// the plot the building was placed on is consumed
		if (this.newBuilding.type == 4 || this.newBuilding.type == 16 || this.newBuilding.type == 29) {
			// The plot removed is the type 1 object starting at the cursor tile, the one
			// positionValid found.
			for (int i = 0; i < this.objectList.servers.size(); i++) {
				Building plot;
				if ((plot = (Building) this.objectList.servers.elementAt(i)).type == 1
						&& plot.tileX == this.newBuilding.tileX
						&& plot.tileY == this.newBuilding.tileY) {
					this.objectList.servers.removeElementAt(i);
					break;
				}
			}

		}
		this.selectedIndex = this.objectList.servers.size() - 1;
		this.setMode(0);
	}

	/**
	 * Runs one turn for every building. The list is walked from the end because
	 * finishBuildingAction may remove entry i and append a replacement: going backwards, the
	 * appended entry lies beyond the current position and is not processed again this turn, and
	 * the entries that shift down have already been handled.
	 */
	private void advanceTurn() {
		for (int i = this.objectList.servers.size() - 1; i >= 0; i--) {
			Building building;
			// Hatchery types count turns in flag up to 4; spawnSlush adds a unit once the count
			// reaches 4 and then resets it.
			if (((building = (Building) this.objectList.servers.elementAt(i)).type == 27
					&& building.stage == BuildingData.completeStage[building.type]
					|| building.type == 35 || building.type == 36) && building.flag < 4) {
				building.flag++;
			}
			if (building.stage == BuildingData.completeStage[building.type]) {
				// An action finishes on the turn its progress would reach upgradeTicks: with 3
				// ticks, progress goes 0 to 1, then 1 to 2, and then the check 2 + 1 == 3 finishes
				// it.
				if (building.action != -1) {
					if (building.progress + 1 == BuildingData.upgradeTicks[building.action]) {
						this.finishBuildingAction(i);
					}
					// finishBuildingAction has reset progress to 0 when it ran, so a kept building
					// ends this turn idle with progress 1; tryStartAction sets progress to 0
					// before any new action, and drawActionBar ignores progress while action is
					// -1.
					building.progress++;
				}
			} else {
				// The completing step raises the owner's count, adds the last share of health and
				// charge, caps health at maxHealth, and loads the finished sprite plus any overlay
				// images the building needs; continue skips the plain stage step below. Each step
				// adds maxHealth / completeStage: with 100 and 3 stages, 33 per step.
				if (building.stage + 1 == BuildingData.completeStage[building.type]) {
					building.stage++;
					// The count raised is the first index k whose producibleFor entry for the
					// owner's race equals the building's type.
					for (int k = 0; k < this.canvas.settings.players[building.owner].unitCounts.length; k++) {
						if (BuildingData.producibleFor(this.canvas.settings.players[building.owner].race)[k] == building.type) {
							this.canvas.settings.players[building.owner].unitCounts[k]++;
							break;
						}
					}

					building.health += BuildingData.maxHealth[building.type] / BuildingData.completeStage[building.type];
					building.charge += BuildingData.maxCharge[building.type] / BuildingData.completeStage[building.type];
					if (building.health > BuildingData.maxHealth[building.type]) {
						building.health = BuildingData.maxHealth[building.type];
					}
					try {
						this.sprites.loadFinished(building.type);
						if (building.type == 27) {
							this.sprites.loadFinished(39);
							// A new type 27 starts its spawn count at 0 and needs sprite 39 for
							// the units spawnSlush will add.
							building.flag = 0;
						}
						if (building.type == 27 && this.hatcherySlush == null) {
							this.hatcherySlush = Image.createImage("/location/slush_hatchery.png");
						}
						if (building.type == 37 && this.creepSlush == null) {
							this.creepSlush = Image.createImage("/location/slush_creep.png");
						}
						if (building.type == 3 && this.pylonArea == null) {
							this.pylonArea = Image.createImage("/location/pylon_area.png");
						}
						continue;
					} catch (Throwable throwable) {
						this.canvas.midlet.mErrorReporter.report("City.DoStep()", throwable.toString());
						// A failed load is reported and the turn moves on; the stage has already
						// advanced.
						continue;
					}
				}
				building.stage++;
				building.health += BuildingData.maxHealth[building.type] / BuildingData.completeStage[building.type];
				building.charge += BuildingData.maxCharge[building.type] / BuildingData.completeStage[building.type];
			}
		}

		// Add-on flags and spawning run after all stages and actions have advanced, so they see
		// this turn's results.
		this.updateRequirements();
		this.spawnSlush();
	}

	/**
	 * Moves the displayed minerals and gas toward the real values by timeStep * 200 / 1000 + 1 per
	 * frame, about 200 per second and at least 1, snapping once the gap is smaller than a step:
	 * with timeStep 50 the step is 11, so a gap of 30 closes in three frames (11, 11, then the
	 * last 8).
	 */
	private void drawResources(Graphics g, long timeStep) {
		// shown values move towards the real ones over time
		if (this.canvas.settings.currentPlayer().minerals > this.shownMinerals) {
			int step = (int) timeStep * 200 / 1000 + 1;
			if (this.canvas.settings.currentPlayer().minerals < this.shownMinerals + step) {
				this.shownMinerals = this.canvas.settings.currentPlayer().minerals;
			} else {
				this.shownMinerals += step;
			}
		} else if (this.canvas.settings.currentPlayer().minerals < this.shownMinerals) {
			int step = -((int) timeStep * 200 / 1000 + 1);
			if (this.canvas.settings.currentPlayer().minerals > this.shownMinerals + step) {
				this.shownMinerals = this.canvas.settings.currentPlayer().minerals;
			} else {
				this.shownMinerals += step;
			}
		}
		if (this.canvas.settings.currentPlayer().gas > this.shownGas) {
			int step = (int) timeStep * 200 / 1000 + 1;
			if (this.canvas.settings.currentPlayer().gas < this.shownGas + step) {
				this.shownGas = this.canvas.settings.currentPlayer().gas;
			} else {
				this.shownGas += step;
			}
		} else if (this.canvas.settings.currentPlayer().gas < this.shownGas) {
			int step = -((int) timeStep * 200 / 1000 + 1);
			if (this.canvas.settings.currentPlayer().gas > this.shownGas + step) {
				this.shownGas = this.canvas.settings.currentPlayer().gas;
			} else {
				this.shownGas += step;
			}
		}
		// The panel strings are rebuilt every frame; supply is shown against a fixed 40.
		this.canvas.statusPanel.mineralsText = new StringBuffer().append("  ").append(this.shownMinerals).append("").toString();
		this.canvas.statusPanel.gasText = new StringBuffer().append("  ").append(this.shownGas).append("").toString();
		this.canvas.statusPanel.supplyText = new StringBuffer().append("  ").append(this.canvas.settings.currentPlayer().supply).append("/").append(40).toString();
		this.canvas.statusPanel.draw(g);
		// Icons come from the options screen's 12-pixel sheet: its first two cells, then a third
		// chosen by race, stacked at x 3 from y 166.
		g.drawRegion(this.canvas.optionsScreen.statusIcons, 0, 0, 12, 12, 0, 3, 166, 20);
		g.drawRegion(this.canvas.optionsScreen.statusIcons, 12, 0, 12, 12, 0, 3, 178, 20);
		if (this.canvas.settings.isTerran()) {
			g.drawRegion(this.canvas.optionsScreen.statusIcons, 24, 0, 12, 12, 0, 3, 190, 20);
		} else if (this.canvas.settings.isZerg()) {
			g.drawRegion(this.canvas.optionsScreen.statusIcons, 36, 0, 12, 12, 0, 3, 190, 20);
		} else if (this.canvas.settings.isProtoss()) {
			g.drawRegion(this.canvas.optionsScreen.statusIcons, 48, 0, 12, 12, 0, 3, 190, 20);
		}
	}

	/**
	 * Shows controls only for a selected building the local player owns. An idle completed
	 * building gets up to six option icons in two rows of three, dimmed from the second icon row
	 * when hasRequirement fails; during construction or a running action only a race-specific
	 * cancel icon appears. A running action also shows its icon and a progress bar.
	 */
	private void drawActionBar(Graphics g) {
		if (this.selectedIndex == -1) {
			return;
		}
		Building selected;
		if ((selected = (Building) this.objectList.servers.elementAt(this.selectedIndex)).owner == this.canvas.settings.playerId) {
			if (selected.stage >= BuildingData.completeStage[selected.type] && selected.action == -1) {
				for (int j = 0; j < 6; j++) {
					// Slot j sits at x 116 + 20 * (j % 3) and y 186 - 20 * (1 - j / 3): slots 0 to
					// 2 at y 166, slots 3 to 5 at y 186. Options 9, 10 and 11 are shown while flag
					// is 1 or less.
					if (BuildingData.upgradeOptions[j][selected.type] != -1
							&& (BuildingData.upgradeOptions[j][selected.type] != 9
							&& BuildingData.upgradeOptions[j][selected.type] != 10
							&& BuildingData.upgradeOptions[j][selected.type] != 11 || selected.flag <= 1)) {
						if (this.hasRequirement(BuildingData.upgradeOptions[j][selected.type], this.selectedIndex)) {
							g.drawRegion(this.actionIcons,
									BuildingData.actionIcon[BuildingData.upgradeOptions[j][selected.type]] * 16, 0, 16, 16, 0,
									116 + j % 3 * 20, 186 + -20 * (1 - j / 3), 20);
						} else {
							g.drawRegion(this.actionIcons,
									BuildingData.actionIcon[BuildingData.upgradeOptions[j][selected.type]] * 16, 16, 16, 16, 0,
									116 + j % 3 * 20, 186 + -20 * (1 - j / 3), 20);
						}
					}
				}

			} else {
				// cancel icon
				int iconIndex = 0;
				if (this.canvas.settings.isTerran()) {
					iconIndex = 30;
				} else if (this.canvas.settings.isZerg()) {
					iconIndex = 28;
				} else {
					iconIndex = 21;
				}
				g.drawRegion(this.actionIcons, iconIndex * 16, 0, 16, 16, 0, 156, 186, 20);
			}
			if (selected.action != -1) {
				g.drawRegion(this.actionIcons, BuildingData.actionIcon[selected.action] * 16, 0, 16, 16,
						0, 80, 169, 20);
				g.drawRegion(this.actionBar, 0, 0, 32, 6, 0, 72, 192, 20);
				// The bar's lower strip is cut to 32 * progress / upgradeTicks pixels: progress 1
				// of 4 shows 8 of 32.
				g.drawRegion(this.actionBar, 0, 6, 32 * selected.progress / BuildingData.upgradeTicks[selected.action],
						6, 0, 72, 192, 20);
			}
		}
	}

	/**
	 * Checks per race whether the local player owns the prerequisites of an action, counted as in
	 * canBuildUnit. Terran action 3 instead needs the building at index to have flag 2, which
	 * updateRequirements sets once its add-on is complete. Actions without a case need nothing,
	 * and a race that is none of the three gets false.
	 */
	private boolean hasRequirement(int action, int index) {
		if (this.canvas.settings.isTerran()) {
			switch (action) {
			case 1:
			case 5:
				if (this.countOwned(18) > 0) {
					return true;
				}
				return false;

			case 2:
				if (this.countOwned(18) > 0 && this.countOwned(22) > 0) {
					return true;
				}
				return false;

			case 3:
				if (((Building) this.objectList.servers.elementAt(index)).flag == 2) {
					return true;
				}
				return false;

			case 8:
			case 15:
				if (this.countOwned(21) > 0) {
					return true;
				}
				return false;

			case 9:
				if (this.countOwned(18) > 0) {
					return true;
				}
				return false;

			default:
				return true;
			}
		}
		if (this.canvas.settings.isZerg()) {
			switch (action) {
			case 49:
				if (this.countOwned(28) > 0) {
					return true;
				}
				return false;

			case 51:
				if (this.countOwned(30) > 0) {
					return true;
				}
				return false;

			case 52:
				if (this.countOwned(34) > 0) {
					return true;
				}
				return false;

			case 53:
				if (this.countOwned(33) > 0) {
					return true;
				}
				return false;

			case 54:
				if (this.countOwned(32) > 0) {
					return true;
				}
				return false;

			case 55:
				if (this.countOwned(31) > 0) {
					return true;
				}
				return false;

			case 56:
				if (this.countOwned(28) > 0) {
					return true;
				}
				return false;

			case 57:
				if (this.countOwned(32) > 0) {
					return true;
				}
				return false;

			case 63:
				if (this.countOwned(36) > 0) {
					return true;
				}
				return false;

			case 66:
				if (this.countOwned(35) > 0) {
					return true;
				}
				return false;

			default:
				return true;
			}
		}
		if (this.canvas.settings.isProtoss()) {
			switch (action) {
			case 31:
				if (this.countOwned(6) > 0) {
					return true;
				}
				return false;

			case 32:
			case 33:
				if (this.countOwned(13) > 0) {
					return true;
				}
				return false;

			case 34:
				if (this.countOwned(11) > 0) {
					return true;
				}
				return false;

			case 35:
				if (this.countOwned(9) > 0) {
					return true;
				}
				return false;

			default:
				return true;
			}
		}
		return false;
	}

	// flag of types 14, 20 and 22: 1 while the add-on to their right is being built, 2 once it is finished
	private void updateRequirements() {
		// Runs every turn; each type has its own add-on type (14 with 23, 20 with 24, 22 with 25),
		// looked for at tileX + 4, tileY + 1, where tryStartAction puts it for a building 4 wide
		// and 3 tall. Without a matching add-on the flag is left as it was; cancelAction and
		// cancelBuilding set it back to 0.
		for (int i = 0; i < this.objectList.servers.size(); i++) {
			Building building = (Building) this.objectList.servers.elementAt(i);
			if (building.type == 14) {
				for (int j = 0; j < this.objectList.servers.size(); j++) {
					Building addon;
					if ((addon = (Building) this.objectList.servers.elementAt(j)).tileX == building.tileX + 4
							&& addon.tileY == building.tileY + 1
							&& addon.type == 23) {
						if (addon.stage == BuildingData.completeStage[23]) {
							building.flag = 2;
						} else {
							building.flag = 1;
						}
						break;
					}
				}
			} else if (building.type == 20) {
				for (int j = 0; j < this.objectList.servers.size(); j++) {
					Building addon;
					if ((addon = (Building) this.objectList.servers.elementAt(j)).tileX == building.tileX + 4
							&& addon.tileY == building.tileY + 1
							&& addon.type == 24) {
						if (addon.stage == BuildingData.completeStage[24]) {
							building.flag = 2;
						} else {
							building.flag = 1;
						}
						break;
					}
				}
			} else if (building.type == 22) {
				for (int j = 0; j < this.objectList.servers.size(); j++) {
					Building addon;
					if ((addon = (Building) this.objectList.servers.elementAt(j)).tileX == building.tileX + 4
							&& addon.tileY == building.tileY + 1
							&& addon.type == 25) {
						if (addon.stage == BuildingData.completeStage[25]) {
							building.flag = 2;
						} else {
							building.flag = 1;
						}
						break;
					}
				}
			}
		}

	}

	// hatcheries add a type 39 unit to a free slot in the row below them
	private void spawnSlush() {
		for (int i = this.objectList.servers.size() - 1; i >= 0; i--) {
			Building building;
			if (((building = (Building) this.objectList.servers.elementAt(i)).type == 27
					|| building.type == 35 || building.type == 36) && building.flag >= 4) {
				int[] slots = new int[4];
				int idle = 0;
				int busy = 0;
				for (int l = 0; l < this.objectList.servers.size(); l++) {
					Building other;
					if ((other = (Building) this.objectList.servers.elementAt(l)).tileX >= building.tileX
							&& other.tileX < building.tileX + 4
							&& other.tileY == building.tileY + 3
							&& other.type == 39) {
						if (other.action != -1) {
							slots[other.tileX - building.tileX] = 1;
							busy++;
						} else {
							slots[other.tileX - building.tileX] = 2;
							idle++;
						}
					}
				}

				if (idle < 3 && busy + idle < 4) {
					for (int slot = 0; slot < 4; slot++) {
						if (slots[slot] == 0) {
							this.objectList.addObject(building.tileX + slot, building.tileY + 3,
									building.owner, 39, -1, -1, -1);
							break;
						}
					}

					building.flag = 0;
				}
			}
		}

	}

	/**
	 * State and mode changes both restart the canvas timer first.
	 */
	private void setState(int state) {
		this.canvas.resetTimer();
		this.state = state;
	}

	private void setMode(int mode) {
		this.canvas.resetTimer();
		this.mode = mode;
	}

	/**
	 * Moves the selection to the nearest building above. Rows are scanned upward from the one
	 * above the current building, the accepted column window growing by one on each side per row,
	 * and a candidate's bottom row must equal the scanned row. A candidate within the current
	 * building's columns scores -1, others the smaller column gap; the lowest score in the first
	 * row with any candidate wins. Without a selection the first entry is taken.
	 */
	private void selectUp() {
		if (this.selectedIndex == -1) {
			if (this.objectList.servers.size() > 0) {
				this.selectedIndex = 0;
			}
			return;
		}
		int best = 16;
		int found = -1;
		Building current;
		for (int row = (current = (Building) this.objectList.servers.elementAt(this.selectedIndex)).tileY - 1; row >= 0; row--) {
			int spread = current.tileY - 1 - row;
			for (int k = 0; k < this.objectList.servers.size(); k++) {
				Building other;
				// Example: current width 2 at (5, 6), another of width 1 and height 2 at (6, 4):
				// its bottom row 5 is scanned first, column 6 lies within columns 5 to 6, so it
				// scores -1 and is chosen.
				if ((other = (Building) this.objectList.servers.elementAt(k)).tileY + BuildingData.height[other.type] - 1 == row
						&& other.tileX + BuildingData.width[other.type] >= current.tileX - spread
						&& other.tileX <= current.tileX + BuildingData.width[current.type] + spread) {
					int distance;
					if (other.tileX >= current.tileX
							&& other.tileX + BuildingData.width[other.type] - 1 <= current.tileX + BuildingData.width[current.type] - 1) {
						distance = -1;
					} else {
						distance = Math.min(Math.abs(other.tileX + BuildingData.width[other.type] - 1 - current.tileX),
								Math.abs(other.tileX - BuildingData.width[current.type] + 1 - current.tileX));
					}
					if (distance < best) {
						found = k;
						best = distance;
					}
				}
			}

			if (found >= 0) {
				this.selectedIndex = found;
				return;
			}
		}

	}

	/**
	 * Mirror of selectUp for rows below the current building, matching a candidate's top row to
	 * the scanned row.
	 */
	private void selectDown() {
		if (this.selectedIndex == -1) {
			if (this.objectList.servers.size() > 0) {
				this.selectedIndex = 0;
			}
			return;
		}
		int best = 16;
		int found = -1;
		Building current;
		for (int row = (current = (Building) this.objectList.servers.elementAt(this.selectedIndex)).tileY + BuildingData.height[current.type]; row < 14; row++) {
			int spread = row - current.tileY - BuildingData.height[current.type];
			for (int k = 0; k < this.objectList.servers.size(); k++) {
				Building other;
				if ((other = (Building) this.objectList.servers.elementAt(k)).tileY == row
						&& other.tileX + BuildingData.width[other.type] >= current.tileX - spread
						&& other.tileX <= current.tileX + BuildingData.width[current.type] + spread) {
					int distance;
					if (other.tileX >= current.tileX
							&& other.tileX + BuildingData.width[other.type] - 1 <= current.tileX + BuildingData.width[current.type] - 1) {
						distance = -1;
					} else {
						distance = Math.min(Math.abs(other.tileX + BuildingData.width[other.type] - 1 - current.tileX),
								Math.abs(other.tileX - BuildingData.width[current.type] + 1 - current.tileX));
					}
					if (distance < best) {
						found = k;
						best = distance;
					}
				}
			}

			if (found >= 0) {
				this.selectedIndex = found;
				return;
			}
		}

	}

	/**
	 * The same search turned sideways: columns to the left are scanned, a candidate's right column
	 * must equal the scanned column, and rows take the part columns play in selectUp; the starting
	 * score 14 is the grid height.
	 */
	private void selectLeft() {
		if (this.selectedIndex == -1) {
			if (this.objectList.servers.size() > 0) {
				this.selectedIndex = 0;
			}
			return;
		}
		int best = 14;
		int found = -1;
		Building current;
		for (int column = (current = (Building) this.objectList.servers.elementAt(this.selectedIndex)).tileX - 1; column >= 0; column--) {
			int spread = current.tileX - 1 - column;
			for (int k = 0; k < this.objectList.servers.size(); k++) {
				Building other;
				if ((other = (Building) this.objectList.servers.elementAt(k)).tileX + BuildingData.width[other.type] - 1 == column
						&& other.tileY + BuildingData.height[other.type] >= current.tileY - spread
						&& other.tileY <= current.tileY + BuildingData.height[current.type] + spread) {
					int distance;
					if (other.tileY >= current.tileY
							&& other.tileY + BuildingData.height[other.type] - 1 <= current.tileY + BuildingData.height[current.type] - 1) {
						distance = -1;
					} else {
						distance = Math.min(Math.abs(other.tileY + BuildingData.height[other.type] - 1 - current.tileY),
								Math.abs(other.tileY - BuildingData.height[current.type] + 1 - current.tileY));
					}
					if (distance < best) {
						found = k;
						best = distance;
					}
				}
			}

			if (found >= 0) {
				this.selectedIndex = found;
				return;
			}
		}

	}

	/**
	 * Mirror of selectLeft for columns to the right, matching a candidate's left column.
	 */
	private void selectRight() {
		if (this.selectedIndex == -1) {
			if (this.objectList.servers.size() > 0) {
				this.selectedIndex = 0;
			}
			return;
		}
		int best = 14;
		int found = -1;
		Building current;
		for (int column = (current = (Building) this.objectList.servers.elementAt(this.selectedIndex)).tileX + BuildingData.width[current.type]; column < 16; column++) {
			int spread = column - current.tileX - BuildingData.width[current.type];
			for (int k = 0; k < this.objectList.servers.size(); k++) {
				Building other;
				if ((other = (Building) this.objectList.servers.elementAt(k)).tileX == column
						&& other.tileY + BuildingData.height[other.type] >= current.tileY - spread
						&& other.tileY <= current.tileY + BuildingData.height[current.type] + spread) {
					int distance;
					if (other.tileY >= current.tileY
							&& other.tileY + BuildingData.height[other.type] - 1 <= current.tileY + BuildingData.height[current.type] - 1) {
						distance = -1;
					} else {
						distance = Math.min(Math.abs(other.tileY + BuildingData.height[other.type] - 1 - current.tileY),
								Math.abs(other.tileY - BuildingData.height[current.type] + 1 - current.tileY));
					}
					if (distance < best) {
						found = k;
						best = distance;
					}
				}
			}

			if (found >= 0) {
				this.selectedIndex = found;
				return;
			}
		}

	}

	/**
	 * Steps back with wrap-around, (menuIndex + length - 1) % length, so from 0 in a six-option
	 * menu it goes to 5, and repeats until it lands on a buildable option.
	 */
	private void selectPrevOption() {
		this.menuIndex = (this.menuIndex + BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race).length - 1) % BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race).length;
		if (!this.canBuildUnit(BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race)[this.menuIndex])) {
			this.selectPrevOption();
		}
	}

	/**
	 * Forward counterpart: from the last option it wraps to 0 and keeps stepping past options that
	 * are not buildable.
	 */
	private void selectNextOption() {
		this.menuIndex = (this.menuIndex + 1) % BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race).length;
		if (!this.canBuildUnit(BuildingData.buildMenuFor(this.canvas.settings.currentPlayer().race)[this.menuIndex])) {
			this.selectNextOption();
		}
	}

	/**
	 * Removes the selected building and refunds its full mineral and gas cost to the local player.
	 * Afterwards the selection moves to the last entry; if the list became empty, size - 1 gives
	 * -1, the no-selection value.
	 */
	private void cancelBuilding() {
		if (this.selectedIndex == -1) {
			return;
		}
		Building building = (Building) this.objectList.servers.elementAt(this.selectedIndex);
		this.canvas.settings.currentPlayer().minerals += BuildingData.mineralCost[building.type];
		this.canvas.settings.currentPlayer().gas += BuildingData.gasCost[building.type];
		switch (building.type) {
		case 4:
		case 16:
		case 29:
			// give the plot back
			this.objectList.addObject(building.tileX, building.tileY, -1, 1, -1, -1, -1);
			// The restored plot has owner -1 and is drawn with the finished type 1 sprite.
			try {
				this.sprites.loadFinished(1);
			} catch (Throwable throwable) {
				this.canvas.midlet.mErrorReporter.report("City.CancelBuilding()", throwable.toString());
			}
			break;

		case 23:
		case 24:
		case 25:
			// reset the building this add-on belongs to
			for (int i = 0; i < this.objectList.servers.size(); i++) {
				// The owner is the building whose right edge touches the add-on and whose row
				// height - 2 matches the add-on's row, the spot tryStartAction chose; clearing its
				// flag lets the add-on options be offered again.
				Building owner = (Building) this.objectList.servers.elementAt(i);
				if (building.tileX == owner.tileX + BuildingData.width[owner.type]
						&& building.tileY == owner.tileY + BuildingData.height[owner.type] - 2) {
					owner.action = -1;
					owner.progress = 0;
					owner.flag = 0;
					break;
				}
			}
			break;

		default:
			break;
		}
		this.objectList.servers.removeElementAt(this.selectedIndex);
		this.selectedIndex = this.objectList.servers.size() - 1;
	}

	/**
	 * Starts an action on the selected building after the prerequisite and cost checks; canAfford
	 * has already shown a notice when money is short. Terran actions 9, 10 and 11 need a free 2 by
	 * 2 area right of the building's lower two rows and create add-on types 23, 24 and 25 there;
	 * Zerg actions 55, 56 and 57 preload the unfinished sprites of types 38, 35 and 36. Only then
	 * is the cost paid and the action recorded.
	 */
	private boolean tryStartAction(int action) {
		if (this.selectedIndex == -1) {
			return false;
		}
		if (!this.hasRequirement(action, this.selectedIndex)) {
			return false;
		}
		if (!this.canAfford(action)) {
			return false;
		}
		if (this.canvas.settings.isTerran()) {
			switch (action) {
			case 9:
			case 10:
			case 11:
				// the add-on takes a 2x2 area to the right of the building
				Building building = (Building) this.objectList.servers.elementAt(this.selectedIndex);
				// Example: a building 4 wide and 3 tall at (2, 3) needs tiles (6, 4), (7, 4), (6,
				// 5) and (7, 5) free, and its add-on is created at (6, 4).
				if (!this.positionFree(building.tileX + BuildingData.width[building.type],
						building.tileY + BuildingData.height[building.type] - 2)) {
					return false;
				}
				if (!this.positionFree(building.tileX + BuildingData.width[building.type] + 1,
						building.tileY + BuildingData.height[building.type] - 2)) {
					return false;
				}
				if (!this.positionFree(building.tileX + BuildingData.width[building.type],
						building.tileY + BuildingData.height[building.type] - 1)) {
					return false;
				}
				if (!this.positionFree(building.tileX + BuildingData.width[building.type] + 1,
						building.tileY + BuildingData.height[building.type] - 1)) {
					return false;
				}
				int addonType = -1;
				if (action == 9) {
					addonType = 23;
				} else if (action == 10) {
					addonType = 24;
				} else if (action == 11) {
					addonType = 25;
				}
				this.objectList.addObject(building.tileX + BuildingData.width[building.type],
						building.tileY + BuildingData.height[building.type] - 2, building.owner,
						addonType, 1, 0, 0);
				try {
					this.sprites.loadUnfinished(addonType);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", throwable.toString());
				}
				break;

			default:
				break;
			}
		} else if (this.canvas.settings.isZerg()) {
			switch (action) {
			case 55:
				try {
					this.sprites.loadUnfinished(38);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", throwable.toString());
				}
				break;

			case 56:
				try {
					this.sprites.loadUnfinished(35);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", throwable.toString());
				}
				break;

			case 57:
				try {
					this.sprites.loadUnfinished(36);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.TryBuildingAction()", throwable.toString());
				}
				break;

			default:
				break;
			}
		}
		this.canvas.settings.currentPlayer().minerals -= BuildingData.actionMinerals[action];
		this.canvas.settings.currentPlayer().gas -= BuildingData.actionGas[action];
		Building selected;
		(selected = (Building) this.objectList.servers.elementAt(this.selectedIndex)).action = action;
		selected.progress = 0;
		return true;
	}

	/**
	 * Shows a notice and answers false when the local player lacks minerals or gas for the action;
	 * it takes no money itself.
	 */
	private boolean canAfford(int action) {
		if (BuildingData.actionMinerals[action] > this.canvas.settings.currentPlayer().minerals) {
			this.canvas.notificationOverlay.show("Not enough minerals.");
			return false;
		}
		if (BuildingData.actionGas[action] > this.canvas.settings.currentPlayer().gas) {
			this.canvas.notificationOverlay.show("Not enough gase.");
			return false;
		}
		return true;
	}

	/**
	 * Stops the selected building's action and refunds its full cost, read from building.action
	 * before it is cleared. Zerg actions 55, 56 and 57 reload the finished sprite of types 37, 27
	 * and 35; Terran actions 9, 10 and 11 remove the add-on object beside the building and reset
	 * its flag.
	 */
	private void cancelAction() {
		if (this.selectedIndex == -1) {
			return;
		}
		Building building = (Building) this.objectList.servers.elementAt(this.selectedIndex);
		if (this.canvas.settings.isZerg()) {
			switch (building.action) {
			case 55:
				try {
					this.sprites.loadFinished(37);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.CancelAction()", throwable.toString());
				}
				break;

			case 56:
				try {
					this.sprites.loadFinished(27);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.CancelAction()", throwable.toString());
				}
				break;

			case 57:
				try {
					this.sprites.loadFinished(35);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.CancelAction()", throwable.toString());
				}
				break;

			default:
				break;
			}
		} else if (this.canvas.settings.isTerran()) {
			switch (building.action) {
			case 9:
			case 10:
			case 11:
				// remove the add-on under construction
				for (int j = 0; j < this.objectList.servers.size(); j++) {
					Building addon;
					if ((addon = (Building) this.objectList.servers.elementAt(j)).tileX == building.tileX + BuildingData.width[building.type]
							&& addon.tileY == building.tileY + BuildingData.height[building.type] - 2) {
						this.objectList.servers.removeElementAt(j);
						break;
					}
				}

				building.flag = 0;
				break;

			default:
				break;
			}
		}
		this.canvas.settings.currentPlayer().minerals += BuildingData.actionMinerals[building.action];
		this.canvas.settings.currentPlayer().gas += BuildingData.actionGas[building.action];
		building.action = -1;
		building.progress = 0;
	}

	/**
	 * Applies a finished action by the owner's race code. Race 2: actions 55, 56 and 57 replace
	 * the building with a new object of type 38, 35 or 36 on the same tile and adjust unit counts;
	 * 58 to 74 do nothing more; the rest add a Level to slotTable for the owner and remove the
	 * building, except action 54. Races 1 and 3 add a Level for each action outside 9 to 28 and 36
	 * to 47 respectively and keep the building.
	 */
	private void finishBuildingAction(int index) {
		Building building = (Building) this.objectList.servers.elementAt(index);
		if (this.canvas.settings.players[building.owner].race == 2) {
			switch (building.action) {
			case 55:
				this.objectList.servers.removeElementAt(index);
				this.objectList.addObject(building.tileX, building.tileY, building.owner, 38, -1, -1, -1);
				// A selection on the removed entry moves to the last entry; a selection after it
				// shifts down by one so it stays on the same building.
				if (this.selectedIndex == index) {
					this.selectedIndex = this.objectList.servers.size() - 1;
				} else if (this.selectedIndex > index) {
					this.selectedIndex--;
				}
				this.canvas.settings.adjustUnits(building.owner, 38, 1);
				this.canvas.settings.adjustUnits(building.owner, 37, -1);
				try {
					this.sprites.loadFinished(38);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.FinishBuildingAction()", throwable.toString());
				}
				break;

			case 56:
				this.objectList.servers.removeElementAt(index);
				this.objectList.addObject(building.tileX, building.tileY, building.owner, 35, -1, -1, -1);
				if (this.selectedIndex == index) {
					this.selectedIndex = this.objectList.servers.size() - 1;
				} else if (this.selectedIndex > index) {
					this.selectedIndex--;
				}
				this.canvas.settings.adjustUnits(building.owner, 35, 1);
				try {
					this.sprites.loadFinished(35);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.FinishBuildingAction()", throwable.toString());
				}
				break;

			case 57:
				this.objectList.servers.removeElementAt(index);
				this.objectList.addObject(building.tileX, building.tileY, building.owner, 36, -1, -1, -1);
				if (this.selectedIndex == index) {
					this.selectedIndex = this.objectList.servers.size() - 1;
				} else if (this.selectedIndex > index) {
					this.selectedIndex--;
				}
				this.canvas.settings.adjustUnits(building.owner, 36, 1);
				try {
					this.sprites.loadFinished(36);
				} catch (Throwable throwable) {
					this.canvas.midlet.mErrorReporter.report("City.FinishBuildingAction()", throwable.toString());
				}
				break;

			case 58:
			case 59:
			case 60:
			case 61:
			case 62:
			case 63:
			case 64:
			case 65:
			case 66:
			case 67:
			case 68:
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
				break;

			default:
				// setupLevel receives a number chosen by the action; the Level is added to
				// slotTable even when no inner case matched.
				Level level = new Level();
				switch (building.action) {
				case 48:
					level.setupLevel(21, true);
					break;

				case 49:
					level.setupLevel(14, true);
					break;

				case 50:
					level.setupLevel(20, true);
					break;

				case 51:
					level.setupLevel(16, true);
					break;

				case 52:
					level.setupLevel(15, true);
					break;

				case 53:
					level.setupLevel(18, true);
					break;

				case 54:
					level.setupLevel(19, true);
					break;

				default:
					break;
				}
				this.slotTable.addItem(building.owner, level);

				// Every production here except action 54 uses up the building, so the selection is
				// cleared or shifted before the entry is removed.
				if (building.action != 54) {
					if (this.selectedIndex == index) {
						this.selectedIndex = -1;
					} else if (this.selectedIndex > index) {
						this.selectedIndex--;
					}

					this.objectList.servers.removeElementAt(index);
				}
				break;
			}
		} else if (this.canvas.settings.players[building.owner].race == 1) {
			switch (building.action) {
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
				break;

			default:
				Level level = new Level();
				switch (building.action) {
				case 0:
					level.setupLevel(10, true);
					break;

				case 1:
					level.setupLevel(12, true);
					break;

				case 2:
					level.setupLevel(11, true);
					break;

				case 3:
					level.setupLevel(8, true);
					break;

				case 4:
					level.setupLevel(6, true);
					break;

				case 5:
					level.setupLevel(7, true);
					break;

				case 6:
					level.setupLevel(5, true);
					break;

				case 7:
					level.setupLevel(9, true);
					break;

				case 8:
					level.setupLevel(13, true);
					break;

				default:
					break;
				}
				this.slotTable.addItem(building.owner, level);
				break;
			}
		} else if (this.canvas.settings.players[building.owner].race == 3) {
			switch (building.action) {
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
				break;

			default:
				Level level = new Level();
				switch (building.action) {
				case 29:
					level.setupLevel(25, true);
					break;

				case 30:
					level.setupLevel(1, true);
					break;

				case 31:
					level.setupLevel(4, true);
					break;

				case 32:
					level.setupLevel(3, true);
					break;

				case 33:
					level.setupLevel(2, true);
					break;

				case 34:
					level.setupLevel(23, true);
					break;

				case 35:
					level.setupLevel(0, true);
					break;

				default:
					break;
				}
				this.slotTable.addItem(building.owner, level);
				break;
			}
		}
		building.action = -1;
		building.progress = 0;
	}

	public MainCanvas canvas;
	/**
	 * Its servers Vector holds the Building entries that every method scans and that selectedIndex
	 * points into.
	 */
	public ObjectList objectList;
	/**
	 * Receives the Level produced when a production action finishes.
	 */
	public SlotTable slotTable;
	public BuildingSprites sprites;
	/**
	 * 1 while loading, 2 once the map runs; paint draws only the black background for any other
	 * value.
	 */
	public int state = 1;
	/**
	 * 0 browsing, 2 build menu, 3 placing; paint and handleInput both switch on it.
	 */
	public int mode = 0;
	public Image background;
	public Image buildingIcons;
	public Image actionIcons;
	/**
	 * Index into objectList.servers, or -1 for none.
	 */
	public int selectedIndex;
	public Image newBuildingMask;
	public Image actionBar;
	public Image creepSlush;
	public Image hatcherySlush;
	public Image pylonArea;
	/**
	 * Highlighted row of the current race's build menu; kept between menu visits.
	 */
	public int menuIndex;
	/**
	 * Placement cursor: only its type and tile are read, and it is reused for every placement.
	 */
	public Building newBuilding;
	/**
	 * Set by drawNewBuilding each frame and read by placeBuilding.
	 */
	public boolean placementValid;
	/**
	 * Pixel height of the charge and health bars.
	 */
	public int barHeight = 1;
	/**
	 * Displayed value that drawResources moves toward the real one; shownGas works the same way.
	 */
	public int shownMinerals;
	public int shownGas;
	/**
	 * True while the overlay opened by keys 11 or 18 is shown.
	 */
	public boolean menuShown;
	public FontManager fontManager;
}
