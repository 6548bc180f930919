/*
 * Maps each animator name to a fixed int identifier through public static final int fields, in a
 * class with no methods and no instance state. The twenty values run without gaps from 0x7f020000
 * to 0x7f020013, one per field, and rise in the same order as the alphabetically sorted names, so
 * no two fields share a value.
 */
package app.resources;

public final class AnimatorRes {
    /**
     * Each field is a compile-time constant, so a class that reads it gets the number copied in
     * when that class is compiled and sees a change only after it is recompiled. 0x7f020000 is
     * 2130837504 in decimal, a positive int.
     */
    public static final int design_appbar_state_list_animator = 0x7f020000;
    public static final int design_fab_hide_motion_spec = 0x7f020001;
    public static final int design_fab_show_motion_spec = 0x7f020002;
    public static final int linear_indeterminate_line1_head_interpolator = 0x7f020003;
    public static final int linear_indeterminate_line1_tail_interpolator = 0x7f020004;
    public static final int linear_indeterminate_line2_head_interpolator = 0x7f020005;
    public static final int linear_indeterminate_line2_tail_interpolator = 0x7f020006;
    public static final int mtrl_btn_state_list_anim = 0x7f020007;
    public static final int mtrl_btn_unelevated_state_list_anim = 0x7f020008;
    public static final int mtrl_card_state_list_anim = 0x7f020009;
    public static final int mtrl_chip_state_list_anim = 0x7f02000a;
    public static final int mtrl_extended_fab_change_size_collapse_motion_spec = 0x7f02000b;
    public static final int mtrl_extended_fab_change_size_expand_motion_spec = 0x7f02000c;
    public static final int mtrl_extended_fab_hide_motion_spec = 0x7f02000d;
    public static final int mtrl_extended_fab_show_motion_spec = 0x7f02000e;
    public static final int mtrl_extended_fab_state_list_animator = 0x7f02000f;
    public static final int mtrl_fab_hide_motion_spec = 0x7f020010;
    public static final int mtrl_fab_show_motion_spec = 0x7f020011;
    public static final int mtrl_fab_transformation_sheet_collapse_spec = 0x7f020012;
    public static final int mtrl_fab_transformation_sheet_expand_spec = 0x7f020013;
}
