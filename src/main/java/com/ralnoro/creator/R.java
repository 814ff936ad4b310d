package com.ralnoro.creator;

public final class R {

    private R() {
    }

    public static final class color {
        public static int bg_card = 2131034145;
        public static int bg_dark = 2131034146;
        public static int bg_input = 2131034147;
        public static int bg_page = 2131034148;
        public static int bg_surface = 2131034149;
        public static int border_hover = 2131034150;
        public static int border_soft = 2131034151;
        public static int brand_blue = 2131034152;
        public static int brand_blue_light = 2131034153;
        public static int brand_gold = 2131034154;
        public static int brand_gold_light = 2131034155;
        public static int brand_green = 2131034156;
        public static int brand_green_light = 2131034157;
        public static int brand_navy = 2131034158;
        public static int brand_orange = 2131034159;
        public static int brand_primary = 2131034160;
        public static int brand_primary_light = 2131034161;
        public static int brand_red = 2131034162;
        public static int colorPrimary = 2131034175;
        public static int colorPrimaryDark = 2131034176;
        public static int colorStatusBar = 2131034177;
        public static int gold_primary = 2131034224;
        public static int pill_amber_bg = 2131034880;
        public static int pill_amber_text = 2131034881;
        public static int pill_blue_bg = 2131034882;
        public static int pill_blue_text = 2131034883;
        public static int pill_green_bg = 2131034884;
        public static int pill_green_text = 2131034885;
        public static int pill_red_bg = 2131034886;
        public static int pill_red_text = 2131034887;
        public static int text_gold_dark = 2131034908;
        public static int text_main = 2131034909;
        public static int text_muted = 2131034910;
        public static int text_primary = 2131034911;
        public static int text_secondary = 2131034912;
        public static int text_sub = 2131034913;
        public static int text_white = 2131034914;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class id {
        public static int btnApplyWithdraw = 2131230818;
        public static int btnBack = 2131230819;
        public static int btnCopyExternalNo = 2131230820;
        public static int btnDialogClose = 2131230821;
        public static int btnLogin = 2131230822;
        public static int btnLogout = 2131230823;
        public static int btnRefresh = 2131230824;
        public static int btnSavePaymentConfig = 2131230825;
        public static int btnSettingPayment = 2131230826;
        public static int btnSubmitWithdraw = 2131230827;
        public static int btnUploadAlipayQr = 2131230828;
        public static int btnUploadWechatQr = 2131230829;
        public static int btnViewProof = 2131230830;
        public static int etAlipayAccount = 2131230911;
        public static int etAmount = 2131230912;
        public static int etMerchantTenantId = 2131230913;
        public static int etPassword = 2131230914;
        public static int etPayeeName = 2131230915;
        public static int etTenantId = 2131230916;
        public static int ivAlipayQr = 2131230965;
        public static int ivAvatar = 2131230966;
        public static int ivLogo = 2131230967;
        public static int ivProofImage = 2131230968;
        public static int ivQrCode = 2131230969;
        public static int ivWechatQr = 2131230970;
        public static int layoutActionProof = 2131230975;
        public static int layoutEmpty = 2131230976;
        public static int pbUpdateDownload = 2131231092;
        public static int rbAlipay = 2131231103;
        public static int rbWechat = 2131231104;
        public static int rgChannel = 2131231108;
        public static int rvWithdrawRecords = 2131231115;
        public static int spMerchant = 2131231154;
        public static int tvAmount = 2131231224;
        public static int tvAuditRemark = 2131231225;
        public static int tvAvailableBalance = 2131231226;
        public static int tvChannel = 2131231227;
        public static int tvContactUser = 2131231228;
        public static int tvCreateTime = 2131231229;
        public static int tvDialogExternalOrderNo = 2131231230;
        public static int tvDialogMerchant = 2131231231;
        public static int tvDialogOrderNo = 2131231232;
        public static int tvDialogSettleTime = 2131231233;
        public static int tvMaxAmount = 2131231234;
        public static int tvMerchantCount = 2131231235;
        public static int tvMerchantName = 2131231236;
        public static int tvOrderNo = 2131231237;
        public static int tvPayeeAccount = 2131231238;
        public static int tvPayeeName = 2131231239;
        public static int tvQrTip = 2131231240;
        public static int tvRecordCountBadge = 2131231241;
        public static int tvSettledIncome = 2131231242;
        public static int tvSpuCount = 2131231243;
        public static int tvStatusBadge = 2131231244;
        public static int tvTenantBadge = 2131231245;
        public static int tvUpdateProgressText = 2131231246;
        public static int tvUpdateSubtitle = 2131231247;
        public static int tvUpdateTitle = 2131231248;
        public static int tvWorkshopName = 2131231249;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_payment_setting = 2131427358;
        public static int activity_withdraw = 2131427359;
        public static int dialog_proof_detail = 2131427376;
        public static int dialog_update_progress = 2131427377;
        public static int item_withdraw_record = 2131427378;

        private layout() {
        }
    }

    public static final class drawable {
        public static int bg_badge_blue = 2131165305;
        public static int bg_badge_gold = 2131165306;
        public static int bg_badge_green = 2131165307;
        public static int bg_badge_orange = 2131165308;
        public static int bg_btn_danger = 2131165309;
        public static int bg_btn_gold = 2131165310;
        public static int bg_btn_header = 2131165311;
        public static int bg_btn_logout = 2131165312;
        public static int bg_btn_primary = 2131165313;
        public static int bg_btn_secondary = 2131165314;
        public static int bg_card = 2131165315;
        public static int bg_card_dark_gold = 2131165316;
        public static int bg_chat_bubble_buyer = 2131165317;
        public static int bg_chat_bubble_merchant = 2131165318;
        public static int bg_chat_bubble_system_yellow = 2131165319;
        public static int bg_chip = 2131165320;
        public static int bg_circle_avatar_gray = 2131165321;
        public static int bg_credit_badge_gold = 2131165322;
        public static int bg_credit_badge_orange = 2131165323;
        public static int bg_credit_badge_red = 2131165324;
        public static int bg_detail_header_sky = 2131165325;
        public static int bg_header_gradient = 2131165326;
        public static int bg_input = 2131165327;
        public static int bg_input_outline = 2131165328;
        public static int bg_rank_gold = 2131165329;
        public static int bg_search_input = 2131165330;
        public static int bg_square_avatar_blue = 2131165331;
        public static int bg_tab_dock = 2131165332;
        public static int bg_tab_pill_active = 2131165333;
        public static int bg_tab_pill_inactive = 2131165334;
        public static int ic_logo = 2131165352;
        public static int ic_parcel_box = 2131165360;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886080;

        private xml() {
        }
    }

    public static final class style {
        public static int Theme_RalnoRo_Creator = 2131755633;

        private style() {
        }
    }
}
