package st.ata.mc.term;

import java.io.IOException;

import st.ata.util.Text;

/**
 * Lower-cases the ASCII letters of term tokens; tags pass unchanged. A term with capitals is
 * replaced by a lower-cased copy, so the buffer it points into is left as it is.
 */
public class CaseFolderTokenListener extends FilterTokenListener {

    public CaseFolderTokenListener(TokenListener listener) {
        super(listener);
    }

    public void accept(Token tk) throws IOException {
        // Type 3 is a term; tags and other types pass unchanged.
        if (tk.type == 3) {
            Text name = tk.name;
            for (int i = name.start; i < name.end; i++) {
                // A copy is made only when a capital is found, so an all-lower name keeps its
                // buffer.
                if (Text.isUpper(name.buf[i])) {
                    Text lower = new Text(name, true);
                    lower.toLower();
                    tk.name = lower;
                    break;
                }
            }
        }
        mListener.accept(tk);
    }

    public int accept(Token[] tkArray, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            // Hands on one token at a time, through the single-token accept, and reports all of
            // them as taken.
            accept(tkArray[i]);
        }
        return size;
    }
}
