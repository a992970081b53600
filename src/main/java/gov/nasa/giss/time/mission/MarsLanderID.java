package gov.nasa.giss.time.mission;

/**
 * The Mars landers that have a mission clock.
 *
 * @see gov.nasa.giss.time.planet.MarsTime#getLanderTime(MarsLanderID)
 */
public enum MarsLanderID
{
	/** Viking Lander 1. */
	VL1,
	/** Viking Lander 2. */
	VL2,
	/** Mars Pathfinder. */
	MPF,
	/** Mars Exploration Rover A, Spirit. */
	MERA,
	/** Mars Exploration Rover B, Opportunity. */
	MERB,
	/** Phoenix. */
	PHX,
	/** Mars Science Laboratory, Curiosity. */
	MSL,
	/** InSight. */
	NSYT
}
