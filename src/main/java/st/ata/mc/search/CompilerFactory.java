/*
 * Hands out the default Compiler for an index, a new Compile over it.
 */
package st.ata.mc.search;

import st.ata.mc.index.Index;

class CompilerFactory {

    private CompilerFactory() {
    }

    static Compiler getDefaultCompiler(Index idx) {
        return new Compile(idx);
    }
}
