/*
 * Caches building sprites and construction-state sprites, loading each image on first request and
 * drawing it at an offset from a given point. loadBuilding() and loadState() fill the two arrays
 * from fixed resource paths and numeric parameters. drawBuilding() and drawState() draw only what
 * has been loaded and return false otherwise. buildingStateIndexOf() maps a building id to one of
 * 12 state images, and several buildings share one. Id 39 keeps both looks in one sprite: frame 0
 * is the building and frame 1 is its state. release() drops both arrays, so no load or draw may
 * follow it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BuildingSprites
{
	// Building sprites by building id, construction state sprites by state index
	public SpriteEntry[] buildingSprites = new SpriteEntry[40];
	/**
	 * Twelve slots in three groups of four (0–3, 4–7, 8–11); as the resource paths show, each
	 * group holds large, medium, small and gas images.
	 */
	public SpriteEntry[] stateSprites = new SpriteEntry[12];

	/**
	 * Nulls each slot so every sprite starts unloaded and is created on demand.
	 */
	public BuildingSprites()
	{
		// Reset building data
		for(int i = 0; i < 40; i++)
			buildingSprites[i] = null;
		// Reset state data
		for(int s = 0; s < 12; s++)
			this.stateSprites[s] = null;
		return;
	}

	/**
	 * Returns early when a sprite for ids 1–39 is already cached; otherwise it creates one from
	 * the table below. Ids outside 0–39 reach the default branch and load nothing. Reading the
	 * image resource can throw IOException.
	 */
	public final void loadBuilding(int buildingId) throws IOException
	{
		if(buildingId > 0 && buildingId < 40 && this.buildingSprites[buildingId] != null)
			return;

		// Each id has a fixed image path and four numbers passed to SpriteEntry; editing one case
		// changes only that building's sprite.
		switch(buildingId) {
			case 0:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_n_miniral.png", 22, 19, 0, -8);
			break;
			case 1:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_n_gas.png", 44, 23, 0, -1);
			break;
			case 2:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_nexus.png", 46, 42, -1, -8);
			break;
			case 3:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_pylon.png", 20, 24, 1, -3);
			break;
			case 4:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_assim.png", 42, 32, 1, -10);
			break;
			case 5:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_gate.png", 42, 36, 1, -3);
			break;
			case 6:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_core.png", 31, 30, -1, -8);
			break;
			case 7:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_robotic.png", 33, 31, 0, -9);
			break;
			case 8:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_forge.png", 33, 26, 0, -4);
			break;
			case 9:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_observ.png", 33, 27, 0, -5);
			break;
			case 10:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_photon.png", 22, 13, 0, 5);
			break;
			case 11:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_reaver.png", 33, 28, 0, -6);
			break;
			case 12:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_citadel.png", 33, 28, 0, -6);
			break;
			case 13:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_p_templar.png", 33, 31, 0, -9);
			break;
			case 14:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_cc.png", 44, 34, 0, -1);
			break;
			case 15:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_supply.png", 32, 26, 1, -4);
			break;
			case 16:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_refinery.png", 43, 32, 1, -10);
			break;
			case 17:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_barrack.png", 43, 38, 1, -5);
			break;
			case 18:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_academy.png", 33, 32, 0, -10);
			break;
			case 19:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_bay.png", 50, 32, -3, 1);
			break;
			case 20:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_factory.png", 38, 35, 3, -2);
			break;
			case 21:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_armory.png", 35, 31, -1, -9);
			break;
			case 22:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_facility.png", 39, 31, 3, 2);
			break;
			case 23:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_comsat.png", 23, 16, -1, 6);
			break;
			case 24:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_machine.png", 26, 25, -2, -3);
			break;
			case 25:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_genelab.png", 24, 18, -1, 4);
			break;
			case 26:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_t_turret.png", 16, 19, 3, 3);
			break;
			case 27:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_hatchery.png", 44, 32, 0, 1);
			break;
			case 28:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_pool.png", 33, 22, 0, 0);
			break;
			case 29:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_extractor.png", 42, 40, 1, -18);
			break;
			case 30:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_den.png", 33, 32, 0, -10);
			break;
			case 31:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_evolution.png", 33, 29, 0, -7);
			break;
			case 32:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_nest.png", 26, 28, 3, -6);
			break;
			case 33:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_defiler.png", 40, 30, 2, -8);
			break;
			case 34:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_ultra.png", 32, 31, 1, -9);
			break;
			case 35:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_lair.png", 44, 36, 0, -3);
			break;
			case 36:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_hive.png", 42, 46, 1, -13);
			break;
			case 37:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_creep.png", 22, 19, 0, 3);
			break;
			case 38:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_spore.png", 22, 25, 0, -3);
			break;
			case 39:
				this.buildingSprites[buildingId] = new SpriteEntry("/location/building_z_larva.png", 13, 11, -1, 0);
			break;
			default:
				return;
		}
		return;
	}

	/**
	 * Places the cached sprite at (x + offsetX, y + offsetY), so with an offsetY of -8 and a y of
	 * 100 it sits at 92. Returns false without drawing for ids outside 0–39 or for unloaded
	 * sprites, so callers can load first or skip.
	 */
	public final boolean drawBuilding(int buildingId, Graphics g, int x, int y)
	{
		if(buildingId < 0 || buildingId >= 40)
			return false;
		if(this.buildingSprites[buildingId] == null)
			return false;
		// larva: frame 0 as building, frame 1 as state
		if(buildingId == 39)
			this.buildingSprites[buildingId].sprite.setFrame(0);

		// Id 39 shares its sprite with drawState(), which leaves it on frame 1; this is why frame
		// 0 is set above before positioning.
		this.buildingSprites[buildingId].sprite.setPosition(x + this.buildingSprites[buildingId].offsetX, y + this.buildingSprites[buildingId].offsetY);
		this.buildingSprites[buildingId].sprite.paint(g);
		return true;
	}

	/**
	 * Takes a building id, not a state index, and maps it first; ids without a state image return
	 * false. Id 39 maps to -1 because its state frame lives in the building sprite. Example: id 17
	 * maps to index 0 and loads the large t_ state image.
	 */
	public final boolean loadState(int stateId) throws IOException
	{
		int n = buildingStateIndexOf(stateId);
		if(n == -1)
			return false;
		if(this.stateSprites[n] != null) return true;

		// The mapping returns only -1 or 0–11, and each of 0–11 has a case, so every call that
		// gets past the -1 check sets done.
		boolean done = false;
		switch(n) {
			case 0:
				this.stateSprites[n] = new SpriteEntry("/location/building_t_state_large.png", 44, 33, 0, 0);
				done = true;
			break;
			case 1:
				this.stateSprites[n] = new SpriteEntry("/location/building_t_state_medium.png", 33, 22, 0, 0);
				done = true;
			break;
			case 2:
				this.stateSprites[n] = new SpriteEntry("/location/building_t_state_small.png", 22, 22, 0, 0);
				done = true;
			break;
			case 3:
				this.stateSprites[n] = new SpriteEntry("/location/building_t_state_gas.png", 44, 26, 0, -4);
				done = true;
			break;
			case 4:
				this.stateSprites[n] = new SpriteEntry("/location/building_p_state_large.png", 19, 19, 13, 6);
				done = true;
			break;
			case 5:
				this.stateSprites[n] = new SpriteEntry("/location/building_p_state_medium.png", 19, 19, 7, 2);
				done = true;
			break;
			case 6:
				this.stateSprites[n] = new SpriteEntry("/location/building_p_state_small.png", 18, 19, 2, 2);
				done = true;
			break;
			case 7:
				this.stateSprites[n] = new SpriteEntry("/location/building_p_state_gas.png", 19, 19, 13, 2);
				done = true;
			break;
			case 8:
				this.stateSprites[n] = new SpriteEntry("/location/building_z_state_large.png", 33, 33, 6, 0);
				done = true;
			break;
			case 9:
				this.stateSprites[n] = new SpriteEntry("/location/building_z_state_medium.png", 33, 29, 0, -7);
				done = true;
			break;
			case 10:
				this.stateSprites[n] = new SpriteEntry("/location/building_z_state_small.png", 22, 22, 0, 0);
				done = true;
			break;
			case 11:
				this.stateSprites[n] = new SpriteEntry("/location/building_z_state_gas.png", 44, 34, 0, -10);
				done = true;
			break;
		}
		return done;
	}

	/**
	 * Id 39 draws frame 1 of its building sprite, which must be loaded through loadBuilding(39).
	 * Every other id draws the shared state image for its mapped index, which loadState() must
	 * have loaded. Returns false when nothing is drawn.
	 */
	public final boolean drawState(int type, Graphics g, int x, int y)
	{
		int stateIdx;

		if(type == 39) {
			if(this.buildingSprites[type] == null)
				return false;
			this.buildingSprites[type].sprite.setFrame(1);
			this.buildingSprites[type].sprite.setPosition(x + this.buildingSprites[type].offsetX, y + this.buildingSprites[type].offsetY);
			this.buildingSprites[type].sprite.paint(g);
			return true;
		}
		// Several buildings share one state image; for example, ids 14, 17, 19, 20 and 22 all draw
		// index 0.
		if((stateIdx = buildingStateIndexOf(type)) == -1)
			return false;
		if(this.stateSprites[stateIdx] == null)
			return false;

		this.stateSprites[stateIdx].sprite.setPosition(x + this.stateSprites[stateIdx].offsetX, y + this.stateSprites[stateIdx].offsetY);
		this.stateSprites[stateIdx].sprite.paint(g);
		return true;
	}

	// Maps a building id to its state sprite index, -1 if it has none
	private static int buildingStateIndexOf(int buildingId)
	{
		// Ids 2–13 map into 4–7, ids 14–26 into 0–3 and ids 27–38 into 8–11. Ids 0, 1, 39 and any
		// other value give -1.
		int idx;
		switch(buildingId) {
			case 2:
			case 5:
				idx = 4;
			break;
			case 3:
			case 10:
				idx = 6;
			break;
			case 4:
				idx = 7;
			break;
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
				idx = 5;
			break;
			case 14:
			case 17:
			case 19:
			case 20:
			case 22:
				idx = 0;
			break;
			case 15:
			case 18:
			case 21:
				idx = 1;
			break;
			case 16:
				idx = 3;
			break;
			case 23:
			case 24:
			case 25:
			case 26:
				idx = 2;
			break;
			case 27:
			case 35:
			case 36:
				idx = 8;
			break;
			case 28:
			case 30:
			case 31:
			case 32:
			case 34:
				idx = 9;
			break;
			case 29:
			case 33:
				idx = 11;
			break;
			case 37:
			case 38:
				idx = 10;
			break;
			default:
				idx = -1;
		}
		return idx;
	}

	public final void release()
	{
		for(int i = 0; i < 40; i++)
			this.buildingSprites[i] = null;
		// Dropping the arrays themselves as well as their slots lets all the storage go, and the
		// System.gc() request that follows asks for it to be reclaimed.
		this.buildingSprites = null;
		for(int s = 0; s < 12; s++)
			this.stateSprites[s] = null;
		this.stateSprites = null;
		System.gc();
		return;
	}
}
