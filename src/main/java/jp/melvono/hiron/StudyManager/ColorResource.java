/*
 * Maps a color index from 0 to 19 to the matching color resource, button drawable, plan text view
 * id and translucent color resource, plus a text color for contrast. The same index picks matching
 * entries across all five methods. Any other index falls back to a fixed default, which differs by
 * method.
 */
package jp.melvono.hiron.StudyManager;

import android.graphics.Color;

//色を取得
public class ColorResource {
    //色の取得
    public static int getColor(int color){
        // Returns a resource id, not a color value, so callers must resolve it through Resources.
        // An index outside 0–19, such as -1 or 20, keeps R.color.black.
        int src_color= R.color.black;
        switch (color) {
            case 0:
                src_color = R.color.color0;
                break;
            case 1:
                src_color = R.color.color1;
                break;
            case 2:
                src_color = R.color.color2;
                break;
            case 3:
                src_color = R.color.color3;
                break;
            case 4:
                src_color = R.color.color4;
                break;
            case 5:
                src_color = R.color.color5;
                break;
            case 6:
                src_color = R.color.color6;
                break;
            case 7:
                src_color = R.color.color7;
                break;
            case 8:
                src_color = R.color.color8;
                break;
            case 9:
                src_color = R.color.color9;
                break;
            case 10:
                src_color = R.color.color10;
                break;
            case 11:
                src_color = R.color.color11;
                break;
            case 12:
                src_color = R.color.color12;
                break;
            case 13:
                src_color = R.color.color13;
                break;
            case 14:
                src_color = R.color.color14;
                break;
            case 15:
                src_color = R.color.color15;
                break;
            case 16:
                src_color = R.color.color16;
                break;
            case 17:
                src_color = R.color.color17;
                break;
            case 18:
                src_color = R.color.color18;
                break;
            case 19:
                src_color = R.color.color19;
                break;
        }
        return src_color;
    }
    //ボタンの取得
    public static int getDrawable(int color){
        // Indices outside 0–19 keep the plain R.drawable.color.
        int drawable= R.drawable.color;
        switch (color) {
            case 0:
                drawable = R.drawable.color0;
                break;
            case 1:
                drawable = R.drawable.color1;
                break;
            case 2:
                drawable = R.drawable.color2;
                break;
            case 3:
                drawable = R.drawable.color3;
                break;
            case 4:
                drawable = R.drawable.color4;
                break;
            case 5:
                drawable = R.drawable.color5;
                break;
            case 6:
                drawable = R.drawable.color6;
                break;
            case 7:
                drawable = R.drawable.color7;
                break;
            case 8:
                drawable = R.drawable.color8;
                break;
            case 9:
                drawable = R.drawable.color9;
                break;
            case 10:
                drawable = R.drawable.color10;
                break;
            case 11:
                drawable = R.drawable.color11;
                break;
            case 12:
                drawable = R.drawable.color12;
                break;
            case 13:
                drawable = R.drawable.color13;
                break;
            case 14:
                drawable = R.drawable.color14;
                break;
            case 15:
                drawable = R.drawable.color15;
                break;
            case 16:
                drawable = R.drawable.color16;
                break;
            case 17:
                drawable = R.drawable.color17;
                break;
            case 18:
                drawable = R.drawable.color18;
                break;
            case 19:
                drawable = R.drawable.color19;
                break;
        }
        return drawable;
    }
    public static int getPlanView(int color){
        // Index 0 has no case and relies on this initial value, so 0, 20 and -1 all return
        // planTextView0.
        int planView= R.id.planTextView0;
        switch (color) {
            case 1:
                planView = R.id.planTextView1;
                break;
            case 2:
                planView = R.id.planTextView2;
                break;
            case 3:
                planView = R.id.planTextView3;
                break;
            case 4:
                planView = R.id.planTextView4;
                break;
            case 5:
                planView = R.id.planTextView5;
                break;
            case 6:
                planView = R.id.planTextView6;
                break;
            case 7:
                planView = R.id.planTextView7;
                break;
            case 8:
                planView = R.id.planTextView8;
                break;
            case 9:
                planView = R.id.planTextView9;
                break;
            case 10:
                planView = R.id.planTextView10;
                break;
            case 11:
                planView = R.id.planTextView11;
                break;
            case 12:
                planView = R.id.planTextView12;
                break;
            case 13:
                planView = R.id.planTextView13;
                break;
            case 14:
                planView = R.id.planTextView14;
                break;
            case 15:
                planView = R.id.planTextView15;
                break;
            case 16:
                planView = R.id.planTextView16;
                break;
            case 17:
                planView = R.id.planTextView17;
                break;
            case 18:
                planView = R.id.planTextView18;
                break;
            case 19:
                planView = R.id.planTextView19;
                break;
        }
        return planView;
    }
    /**
     * Unlike the other methods, this returns an actual ARGB color rather than a resource id. It
     * gives white for indices 0, 6, 7, 8, 14, 15, 16 and 18, and black for every other value,
     * including out-of-range ones. The cases share one return, so their order does not matter.
     */
    public static int getTextColor(int color){
        switch (color) {
            case 0:
            case 14:
            case 15:
            case 16:
            case 18:
            case 6:
            case 7:
            case 8:
                return Color.WHITE;
        }
        return Color.BLACK;
    }
    //ボタンの透過色取得
    public static int getTransparentColor(int color){
        // Indices outside 0–19 return R.color.black, the same fallback as getColor, rather than a
        // transparent entry.
        int src_color= R.color.black;
        switch (color) {
            case 0:
                src_color = R.color.transparent0;
                break;
            case 1:
                src_color = R.color.transparent1;
                break;
            case 2:
                src_color = R.color.transparent2;
                break;
            case 3:
                src_color = R.color.transparent3;
                break;
            case 4:
                src_color = R.color.transparent4;
                break;
            case 5:
                src_color = R.color.transparent5;
                break;
            case 6:
                src_color = R.color.transparent6;
                break;
            case 7:
                src_color = R.color.transparent7;
                break;
            case 8:
                src_color = R.color.transparent8;
                break;
            case 9:
                src_color = R.color.transparent9;
                break;
            case 10:
                src_color = R.color.transparent10;
                break;
            case 11:
                src_color = R.color.transparent11;
                break;
            case 12:
                src_color = R.color.transparent12;
                break;
            case 13:
                src_color = R.color.transparent13;
                break;
            case 14:
                src_color = R.color.transparent14;
                break;
            case 15:
                src_color = R.color.transparent15;
                break;
            case 16:
                src_color = R.color.transparent16;
                break;
            case 17:
                src_color = R.color.transparent17;
                break;
            case 18:
                src_color = R.color.transparent18;
                break;
            case 19:
                src_color = R.color.transparent19;
                break;
        }
        return src_color;
    }
}
