package village.house

import building.Building

/**
 * The door on the house's wall: its state is the one that DoorAnimator sets.
 */
class HouseDoor(val wall: Building.Wall) : DoorController()
