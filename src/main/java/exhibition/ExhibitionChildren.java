package exhibition;

/** The child entries of an exhibition, shown by the screen hosting the exhibition. */
public class ExhibitionChildren {

    /** A host that can show one child entry. */
    public interface ChildListener {
        void showChild(String title, int angle, String description, int layoutId);
    }
}
