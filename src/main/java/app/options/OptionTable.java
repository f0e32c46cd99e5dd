/*
 * Declares shared PrefOption constants: two Integer options built with the same table name, a
 * default of 0, the values 0 to 3 and true, plus one Boolean option built with false.
 */
package app.options;

import java.util.Arrays;

import app.material.observer.PrefOption;

public class OptionTable {

    public static final PrefOption<Integer> filterAlphaSeekbarTipsOption =
            new PrefOption<Integer>("mtxx_option_table", "key_filter_show_alpha_seekbar_tips", 0,
                    Arrays.asList(0, 1, 2, 3), true);

    public static final PrefOption<Integer> melteNorEntranceTipsOption =
            new PrefOption<Integer>("mtxx_option_table", "show_material_center_entrance_tips", 0,
                    Arrays.asList(0, 1, 2, 3), true);

    public static final PrefOption<Boolean> stickerEditTipShown = new PrefOption<>("sticker_edit_tip_shown", false);
}
