/*
 * Holds the colour style list as a lazily created singleton: eight built-in presets of five
 * colours each, built in the constructor, plus custom styles added at runtime. getStyle indexes a
 * combined list with custom styles first, and selectStyle looks a style up by id. selected starts
 * at the first preset. Only getInstance is synchronized; the lists and fields are plain public
 * state.
 */
package com.raltaria.animator.videocreator.editor;

import java.util.ArrayList;
import java.util.List;

public final class StylePresets {
    private static StylePresets instance;

    /**
     * type is 1 for built-in presets and 0 for styles made with Style(String) or copy.
     */
    public static final class Style {
        public int id;
        public int type;
        public String name;
        public final List<Integer> colors = new ArrayList<>();

        public Style() {
        }

        public Style(String name) {
            this.type = 0;
            this.name = name;
        }

        /**
         * The copy keeps id 0 until addStyle assigns one, gets " (Copy)" added to its name, and
         * has its own colour list, so editing it leaves the original alone.
         */
        public final Style copy() {
            final Style st = new Style();
            st.type = 0;
            st.name = this.name + " (Copy)";
            st.colors.addAll(this.colors);
            return st;
        }

        /**
         * Delegates to copy instead of super.clone, so it never throws, and the result has a
         * changed name, type 0 and id 0.
         */
        @Override
        public final Object clone() throws CloneNotSupportedException {
            return this.copy();
        }
    }

    private final int[] presetIds;
    private final int[][] presetColors;
    private final String[] presetNames;

    /**
     * Custom ids start at 1000, above the preset ids 1 to 8, so they do not collide while nextId
     * stays at or above 1000.
     */
    public int nextId = 1000;
    public final ArrayList<Style> customStyles = new ArrayList<>();
    public final ArrayList<Style> presets;
    public Style selected;
    public boolean dirty;

    public static synchronized StylePresets getInstance() {
        if (null == instance) {
            instance = new StylePresets();
        }
        return instance;
    }

    private StylePresets() {

        this.presetIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8};

        this.presetColors = new int[][]{

                new int[]{-9841945, -5776424, -2038580, -817616, -366336},
                new int[]{-334693, -922416, -1115971, -12895691, -2163977},
                new int[]{-45747, -1179695, -8477037, -11183010, -13619136},
                new int[]{-3684681, -2629925, -855315, -13619164, -12895699},
                new int[]{-10005925, -9669781, -2338498, -1801126, -1265802},
                new int[]{-15869442, -11119018, -21205, -33749, -61145},
                new int[]{-5570816, -22016, -65366, -5635841, -16733441},
                new int[]{-65390, -13797, -4784384, -14512641, -4587009}
        };

        this.presetNames = new String[]{
                "Basic",
                "Sketch",
                "Retro Animation", "Sketches", "Old Japan sketches",
                "Fun sketch",
                "Pop Is Everything", "Neon"};

        // Index i pairs presetIds, presetColors and presetNames, which all have 8 entries, and
        // each colour row must hold at least 5 values.
        this.presets = new ArrayList<>(presetNames.length);
        for (int i = 0; i < presetNames.length; i++) {
            final Style st = new Style();
            st.id = this.presetIds[i];
            st.type = 1;
            st.name = this.presetNames[i];
            for (int t = 0; t < 5; t++) {
                st.colors.add(this.presetColors[i][t]);
            }
            this.presets.add(st);
        }

        selected = presets.get(0);
    }

    // Custom styles come first, followed by the built-in presets.
    public final Style getStyle(int position) {
        // With 2 custom styles, positions 0 and 1 are custom and position 2 is presets.get(0); a
        // position past the end makes ArrayList.get throw.
        if (position < customStyles.size()) {
            return customStyles.get(position);
        } else {
            return presets.get(position - customStyles.size());
        }
    }

    public final int addStyle(Style s) {
        // ids only grow, so a newer custom style always has a higher id than older ones.
        s.id = this.nextId++;
        // Inserting at the front makes the newest style position 0 in getStyle.
        customStyles.add(0, s);
        return s.id;
    }

    /**
     * Custom styles are searched before presets, and an unknown id leaves selected unchanged.
     */
    public final void selectStyle(int id) {
        for (Style st : customStyles) {
            if (st.id == id) {
                selected = st;
                return;
            }
        }

        for (Style st : presets) {
            if (st.id == id) {
                selected = st;
                return;
            }
        }
    }
}
