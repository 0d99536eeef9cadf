package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {

        public static int coordinatorLayoutStyle = 2130968685;

        public static int keylines = 2130968751;

        public static int layout_anchor = 2130968756;

        public static int layout_anchorGravity = 2130968757;

        public static int layout_behavior = 2130968758;

        public static int layout_dodgeInsetEdges = 2130968759;

        public static int layout_insetEdge = 2130968760;

        public static int layout_keyline = 2130968761;

        public static int statusBarBackground = 2130968855;

        private attr() {
        }
    }

    public static final class id {

        public static int bottom = 2131361858;

        public static int end = 2131361885;

        public static int left = 2131361958;

        public static int none = 2131361969;

        public static int right = 2131361983;

        public static int start = 2131362013;

        public static int top = 2131362042;

        private id() {
        }
    }

    public static final class style {

        public static int Widget_Support_CoordinatorLayout = 2131820945;

        private style() {
        }
    }

    public static final class styleable {

        public static int[] CoordinatorLayout = { 2130968751, 2130968855 };

        public static int CoordinatorLayout_keylines = 0;

        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;

        public static int CoordinatorLayout_Layout_layout_anchor = 1;

        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;

        public static int CoordinatorLayout_Layout_layout_behavior = 3;

        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;

        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;

        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        public static int[] CoordinatorLayout_Layout = {
            android.R.attr.layout_gravity,
            2130968756, 2130968757, 2130968758,
            2130968759, 2130968760, 2130968761
        };

        private styleable() {
        }
    }
}
