package com.syrelin.weixin;

public final class R {
    public static final class id {
        public static final int textView1 = 2131492970;
    }
    public static final class layout {
        public static final int weixin_pay_result = 2130903083;
    }
    public static final class string {
        public static final int app_name = 2131099669;
        public static final int shareToWXFail = 2131099681;
        public static final int shareToWXMessage = 2131099682;
        public static final int shareToWXSuccess = 2131099683;
        public static final int weixin_app_back = 2131099690;
        public static final int weixin_app_cancel = 2131099691;
        public static final int weixin_app_continue = 2131099692;
        public static final int weixin_app_delete = 2131099693;
        public static final int weixin_app_edit = 2131099694;
        public static final int weixin_app_find = 2131099695;
        public static final int weixin_app_finish = 2131099696;
        public static final int weixin_app_nextstep = 2131099697;
        public static final int weixin_app_ok = 2131099698;
        public static final int weixin_app_prevstep = 2131099699;
        public static final int weixin_app_save = 2131099700;
        public static final int weixin_app_send = 2131099701;
        public static final int weixin_app_set = 2131099702;
        public static final int weixin_app_tip = 2131099703;
        public static final int weixin_check_pay = 2131099704;
        public static final int weixin_get_access_token_fail = 2131099705;
        public static final int weixin_get_access_token_succ = 2131099706;
        public static final int weixin_get_prepayid_fail = 2131099707;
        public static final int weixin_get_prepayid_succ = 2131099708;
        public static final int weixin_getting_access_token = 2131099709;
        public static final int weixin_getting_prepayid = 2131099710;
        public static final int weixin_input_package_value = 2131099711;
        public static final int weixin_input_reqkey = 2131099712;
        public static final int weixin_input_sign = 2131099713;
        public static final int weixin_pay__pre_by_wxap = 2131099714;
        public static final int weixin_pay_app_id = 2131099686;
        public static final int weixin_pay_app_key = 2131099687;
        public static final int weixin_pay_by_wxap = 2131099715;
        public static final int weixin_pay_mch_id = 2131099688;
        public static final int weixin_pay_result_callback_msg = 2131099716;
        public static final int weixin_pay_result_tip = 2131099717;
        public static final int weixin_paying = 2131099718;
        public static final int weixin_unifiedorder_v3_wx = 2131099719;
    }
}
