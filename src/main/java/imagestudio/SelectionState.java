package imagestudio;

/**
 * The states of a {@link SelectionBox}: nothing drawn yet, the first rectangle being drawn,
 * a drawn box at rest, the box being moved, and the box being resized from its lower-right
 * corner.
 */
public enum SelectionState
{
   NONE, INITIAL_DRAW, SELECTED, MOVING, RESIZING
}
