package com.nineoldandroids;

public final class R {
    private R() {
    }

    public static final class anim {
        public static final int animator = 0x7f010000;
        public static final int animator_set = 0x7f010001;
        public static final int color_animator = 0x7f010004;
        public static final int object_animator = 0x7f01001a;

        private anim() {
        }
    }

    public static final class drawable {
        public static final int droid = 0x7f0800d4;
        public static final int ic_launcher = 0x7f08076a;

        private drawable() {
        }
    }

    public static final class id {
        public static final int a = 0x7f090004;
        public static final int accelerated = 0x7f09002c;
        public static final int animatingButton = 0x7f090037;
        public static final int button = 0x7f090072;
        public static final int cancelButton = 0x7f090075;
        public static final int cancelText = 0x7f090076;
        public static final int cancelTextAnimator = 0x7f090077;
        public static final int container = 0x7f09008f;
        public static final int endButton = 0x7f0900b1;
        public static final int endCB = 0x7f0900b2;
        public static final int endText = 0x7f0900b3;
        public static final int endTextAnimator = 0x7f0900b4;
        public static final int fadeIn = 0x7f0900d0;
        public static final int fadeOut = 0x7f0900d1;
        public static final int less = 0x7f09013d;
        public static final int more = 0x7f0901a6;
        public static final int moveBack = 0x7f0901a7;
        public static final int moveOver = 0x7f0901a8;
        public static final int pivot_center = 0x7f0901c3;
        public static final int pivot_width_height = 0x7f0901c4;
        public static final int pivot_zero_zero = 0x7f0901c5;
        public static final int repeatText = 0x7f0901d3;
        public static final int repeatTextAnimator = 0x7f0901d4;
        public static final int reverseButton = 0x7f0901d6;
        public static final int rotate = 0x7f090241;
        public static final int rx = 0x7f090242;
        public static final int ry = 0x7f090243;
        public static final int rz = 0x7f090244;
        public static final int seekBar = 0x7f090248;
        public static final int startButton = 0x7f090256;
        public static final int startText = 0x7f090257;
        public static final int startTextAnimator = 0x7f090258;
        public static final int sx = 0x7f090263;
        public static final int sy = 0x7f090264;
        public static final int target = 0x7f09026b;
        public static final int tx = 0x7f09037a;
        public static final int ty = 0x7f09037b;

        private id() {
        }
    }

    public static final class layout {
        public static final int animation_cloning = 0x7f0b002a;
        public static final int animation_loading = 0x7f0b002b;
        public static final int animation_multi_property = 0x7f0b002c;
        public static final int animation_reversing = 0x7f0b002d;
        public static final int animation_seeking = 0x7f0b002e;
        public static final int animator_custom_evaluator = 0x7f0b002f;
        public static final int animator_events = 0x7f0b0030;
        public static final int bouncing_balls = 0x7f0b0032;
        public static final int droidflakes = 0x7f0b0050;
        public static final int pathanimator = 0x7f0b00cc;
        public static final int toggles = 0x7f0b00e5;
        public static final int vpademo = 0x7f0b00ee;

        private layout() {
        }
    }
}
