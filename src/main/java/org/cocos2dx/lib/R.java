package org.cocos2dx.lib;

public final class R {
    private R() {}

    public static final class string {
        public static int done = 2131689568,
                go = 2131689590,
                next = 2131689648,
                search = 2131689675,
                send = 2131689677;

        private string() {}
    }
}
