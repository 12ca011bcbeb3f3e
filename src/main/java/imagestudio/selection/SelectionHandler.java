package imagestudio.selection;

/**
 * Told when the user picks an element from a list, such as a recent-files popup.
 */
public interface SelectionHandler<T>
{
   void handleSelection( T element );
}
