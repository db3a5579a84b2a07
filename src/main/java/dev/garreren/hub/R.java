package dev.garreren.hub;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int glow_ring_idle = 0x7f070086;
        public static int glow_ring_listening = 0x7f070087;
        public static int glow_ring_speaking = 0x7f070088;
        public static int glow_ring_thinking = 0x7f070089;
        public static int ic_launcher_background = 0x7f070094;
        public static int ic_mic = 0x7f070098;
        public static int ic_stop = 0x7f07009e;
    }
    public static final class id {
        private id() {}
        public static int addServerBtn = 0x7f080044;
        public static int authButton = 0x7f08004e;
        public static int authOverlay = 0x7f08004f;
        public static int authPendingText = 0x7f080050;
        public static int authProgress = 0x7f080051;
        public static int authStatus = 0x7f080052;
        public static int backBtn = 0x7f080057;
        public static int chatBack = 0x7f080068;
        public static int chatPanel = 0x7f080069;
        public static int phoneInput = 0x7f080144;
        public static int rootLayout = 0x7f080154;
        public static int serverAgents = 0x7f08016e;
        public static int serverChatUrl = 0x7f08016f;
        public static int serverList = 0x7f080170;
        public static int serverName = 0x7f080171;
        public static int serverToken = 0x7f080172;
        public static int serverWsUrl = 0x7f080173;
        public static int uiView = 0x7f0801c5;
        public static int webView = 0x7f0801d2;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        public static int auth_overlay = 0x7f0b001e;
        public static int dialog_add_server = 0x7f0b002f;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_foreground = 0x7f0d0001;
        public static int ic_launcher_round = 0x7f0d0002;
    }
    public static final class raw {
        private raw() {}
        public static int avatar_idle = 0x7f0f0000;
        public static int avatar_intro = 0x7f0f0001;
        public static int avatar_listening = 0x7f0f0002;
        public static int avatar_speaking = 0x7f0f0003;
        public static int avatar_thinking = 0x7f0f0004;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
    }
    public static final class style {
        private style() {}
        public static int Theme_Jarvis = 0x7f110227;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
    }
}
