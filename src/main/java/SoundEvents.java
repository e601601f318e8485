//------------------------------------------------------------------------------
// Name - SoundEvents
// Desc - Interface for sound event names
//------------------------------------------------------------------------------
public interface SoundEvents
{
	/**
	 * Each name is identified by the index in its trailing comment, 0 to 23; inserting or
	 * reordering entries shifts every later index, so new names belong at the end to keep existing
	 * numbers pointing at the same events.
	 */
	public static final String[] eventNames = 
	{
		"ActivateGhost",		// 0
		"KartFall",				// 1
		"RaceLost",				// 2
		"ItemDigDug",			// 3
		"KartIdle",				// 4
		"ItemKatamari",			// 5
		"ActivateBoost",		// 6
		"KartAccelerate",		// 7
		"KartAttacked",			// 8
		"KartBrake",			// 9
		"KartDrift",			// 10
		"ActivateAutopilot",	// 11
		"KartJump",				// 12
		"LaunchKatamari",		// 13
		"KartLosePiece",		// 14
		"CatchGum",				// 15
		"TransformIntoGhost",	// 16
		"MenuAccept",			// 17
		"MenuCancel",			// 18
		"MenuSelect",			// 19
		"PickupItem",			// 20
		"RaceCountdownBeep",	// 21
		"RaceStartBeep",		// 22
		"RaceWon"				// 23
	};
}
