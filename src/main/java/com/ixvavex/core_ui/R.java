package com.ixvavex.core_ui;

public final class R {

    public static final class anim {

        public static final int clip_sdk_decelerate_cubic = com.ixvavex.paymentui.R.anim.clip_sdk_decelerate_cubic;
        public static final int clip_sdk_dialog_enter = com.ixvavex.paymentui.R.anim.clip_sdk_dialog_enter;
        public static final int clip_sdk_dialog_exit = com.ixvavex.paymentui.R.anim.clip_sdk_dialog_exit;
        public static final int clip_sdk_slide_out_dialog = com.ixvavex.paymentui.R.anim.clip_sdk_slide_out_dialog;
        public static final int clip_sdk_slide_up_dialog = com.ixvavex.paymentui.R.anim.clip_sdk_slide_up_dialog;
    }

    public static final class attr {

        public static final int cpv_animAutostart = com.ixvavex.paymentui.R.attr.cpv_animAutostart;
        public static final int cpv_animDuration = com.ixvavex.paymentui.R.attr.cpv_animDuration;
        public static final int cpv_animSteps = com.ixvavex.paymentui.R.attr.cpv_animSteps;
        public static final int cpv_animSwoopDuration = com.ixvavex.paymentui.R.attr.cpv_animSwoopDuration;
        public static final int cpv_animSyncDuration = com.ixvavex.paymentui.R.attr.cpv_animSyncDuration;
        public static final int cpv_background_color = com.ixvavex.paymentui.R.attr.cpv_background_color;
        public static final int cpv_color = com.ixvavex.paymentui.R.attr.cpv_color;
        public static final int cpv_indeterminate = com.ixvavex.paymentui.R.attr.cpv_indeterminate;
        public static final int cpv_maxProgress = com.ixvavex.paymentui.R.attr.cpv_maxProgress;
        public static final int cpv_progress = com.ixvavex.paymentui.R.attr.cpv_progress;
        public static final int cpv_startAngle = com.ixvavex.paymentui.R.attr.cpv_startAngle;
        public static final int cpv_thickness = com.ixvavex.paymentui.R.attr.cpv_thickness;
        public static final int final_height = com.ixvavex.paymentui.R.attr.final_height;
        public static final int final_start_padding = com.ixvavex.paymentui.R.attr.final_start_padding;
        public static final int final_top_padding = com.ixvavex.paymentui.R.attr.final_top_padding;
    }

    public static final class bool {

        public static final int clip_sdk_cpv_default_anim_autostart = com.ixvavex.paymentui.R.bool.clip_sdk_cpv_default_anim_autostart;
        public static final int clip_sdk_cpv_default_is_indeterminate = com.ixvavex.paymentui.R.bool.clip_sdk_cpv_default_is_indeterminate;
        public static final int clip_sdk_is_tablet = com.ixvavex.paymentui.R.bool.clip_sdk_is_tablet;
    }

    public static final class color {

        public static final int clip_sdk_black = com.ixvavex.paymentui.R.color.clip_sdk_black;
        public static final int clip_sdk_black_alpha_30 = com.ixvavex.paymentui.R.color.clip_sdk_black_alpha_30;
        public static final int clip_sdk_black_alpha_60 = com.ixvavex.paymentui.R.color.clip_sdk_black_alpha_60;
        public static final int clip_sdk_colorAccent = com.ixvavex.paymentui.R.color.clip_sdk_colorAccent;
        public static final int clip_sdk_colorPrimary = com.ixvavex.paymentui.R.color.clip_sdk_colorPrimary;
        public static final int clip_sdk_colorPrimaryDark = com.ixvavex.paymentui.R.color.clip_sdk_colorPrimaryDark;

        public static final int clip_sdk_gray_1 = com.ixvavex.paymentui.R.color.clip_sdk_gray_1;
        public static final int clip_sdk_gray_10 = com.ixvavex.paymentui.R.color.clip_sdk_gray_10;
        public static final int clip_sdk_gray_11 = com.ixvavex.paymentui.R.color.clip_sdk_gray_11;
        public static final int clip_sdk_gray_2 = com.ixvavex.paymentui.R.color.clip_sdk_gray_2;
        public static final int clip_sdk_gray_3 = com.ixvavex.paymentui.R.color.clip_sdk_gray_3;
        public static final int clip_sdk_gray_3_alpha_20 = com.ixvavex.paymentui.R.color.clip_sdk_gray_3_alpha_20;
        public static final int clip_sdk_gray_3_alpha_40 = com.ixvavex.paymentui.R.color.clip_sdk_gray_3_alpha_40;
        public static final int clip_sdk_gray_4 = com.ixvavex.paymentui.R.color.clip_sdk_gray_4;
        public static final int clip_sdk_gray_5 = com.ixvavex.paymentui.R.color.clip_sdk_gray_5;
        public static final int clip_sdk_gray_5_alpha_50 = com.ixvavex.paymentui.R.color.clip_sdk_gray_5_alpha_50;
        public static final int clip_sdk_gray_6 = com.ixvavex.paymentui.R.color.clip_sdk_gray_6;
        public static final int clip_sdk_gray_6_alpha_30 = com.ixvavex.paymentui.R.color.clip_sdk_gray_6_alpha_30;
        public static final int clip_sdk_gray_6_alpha_80 = com.ixvavex.paymentui.R.color.clip_sdk_gray_6_alpha_80;
        public static final int clip_sdk_gray_7 = com.ixvavex.paymentui.R.color.clip_sdk_gray_7;
        public static final int clip_sdk_gray_7_alpha_40 = com.ixvavex.paymentui.R.color.clip_sdk_gray_7_alpha_40;
        public static final int clip_sdk_gray_8 = com.ixvavex.paymentui.R.color.clip_sdk_gray_8;
        public static final int clip_sdk_gray_9 = com.ixvavex.paymentui.R.color.clip_sdk_gray_9;

        public static final int clip_sdk_green = com.ixvavex.paymentui.R.color.clip_sdk_green;
        public static final int clip_sdk_green_1 = com.ixvavex.paymentui.R.color.clip_sdk_green_1;
        public static final int clip_sdk_green_2 = com.ixvavex.paymentui.R.color.clip_sdk_green_2;
        public static final int clip_sdk_green_3 = com.ixvavex.paymentui.R.color.clip_sdk_green_3;
        public static final int clip_sdk_orange = com.ixvavex.paymentui.R.color.clip_sdk_orange;
        public static final int clip_sdk_red = com.ixvavex.paymentui.R.color.clip_sdk_red;
        public static final int clip_sdk_subtext_secondary_selector = com.ixvavex.paymentui.R.color.clip_sdk_subtext_secondary_selector;
        public static final int clip_sdk_text_cancel_list_selector = com.ixvavex.paymentui.R.color.clip_sdk_text_cancel_list_selector;
        public static final int clip_sdk_text_primary_selector = com.ixvavex.paymentui.R.color.clip_sdk_text_primary_selector;

        public static final int clip_sdk_text_secondary_selector = com.ixvavex.paymentui.R.color.clip_sdk_text_secondary_selector;
        public static final int clip_sdk_white = com.ixvavex.paymentui.R.color.clip_sdk_white;
        public static final int clip_sdk_white_alpha_80 = com.ixvavex.paymentui.R.color.clip_sdk_white_alpha_80;
        public static final int clip_sdk_yellow = com.ixvavex.paymentui.R.color.clip_sdk_yellow;
    }

    public static final class dimen {

        public static final int clip_sdk_action_bar_default_height_material = com.ixvavex.paymentui.R.dimen.clip_sdk_action_bar_default_height_material;
        public static final int clip_sdk_activity_horizontal_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_activity_horizontal_margin;
        public static final int clip_sdk_activity_vertical_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_activity_vertical_margin;
        public static final int clip_sdk_amount_bottom_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_amount_bottom_margin;
        public static final int clip_sdk_button_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_button_text_size;
        public static final int clip_sdk_cancel_bottom_sheet_size = com.ixvavex.paymentui.R.dimen.clip_sdk_cancel_bottom_sheet_size;
        public static final int clip_sdk_cancel_button_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_cancel_button_text_size;
        public static final int clip_sdk_cancel_x_icon_size = com.ixvavex.paymentui.R.dimen.clip_sdk_cancel_x_icon_size;
        public static final int clip_sdk_clear_button_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_clear_button_text_size;

        public static final int clip_sdk_component_entry_width = com.ixvavex.paymentui.R.dimen.clip_sdk_component_entry_width;
        public static final int clip_sdk_cpv_default_thickness = com.ixvavex.paymentui.R.dimen.clip_sdk_cpv_default_thickness;
        public static final int clip_sdk_dialog_button_edge_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_button_edge_padding;
        public static final int clip_sdk_dialog_button_top_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_button_top_padding;
        public static final int clip_sdk_dialog_content_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_content_text_size;
        public static final int clip_sdk_dialog_edge = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_edge;
        public static final int clip_sdk_dialog_list_height = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_list_height;
        public static final int clip_sdk_dialog_margin_button = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_margin_button;
        public static final int clip_sdk_dialog_text_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_text_padding;
        public static final int clip_sdk_dialog_text_size_button = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_text_size_button;
        public static final int clip_sdk_dialog_title_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_dialog_title_text_size;
        public static final int clip_sdk_drop_down_item_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_drop_down_item_text_size;
        public static final int clip_sdk_hint_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_hint_text_size;
        public static final int clip_sdk_inner_progress_size = com.ixvavex.paymentui.R.dimen.clip_sdk_inner_progress_size;
        public static final int clip_sdk_long_button_height = com.ixvavex.paymentui.R.dimen.clip_sdk_long_button_height;
        public static final int clip_sdk_margin_def = com.ixvavex.paymentui.R.dimen.clip_sdk_margin_def;
        public static final int clip_sdk_md_button_min_width = com.ixvavex.paymentui.R.dimen.clip_sdk_md_button_min_width;
        public static final int clip_sdk_medium_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_medium_padding;
        public static final int clip_sdk_normal_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_normal_padding;


        public static final int clip_sdk_offline_pin_pad_dialog_height = com.ixvavex.paymentui.R.dimen.clip_sdk_offline_pin_pad_dialog_height;
        public static final int clip_sdk_offline_pin_pad_dialog_width = com.ixvavex.paymentui.R.dimen.clip_sdk_offline_pin_pad_dialog_width;
        public static final int clip_sdk_padding_def = com.ixvavex.paymentui.R.dimen.clip_sdk_padding_def;
        public static final int clip_sdk_payment_info_selection_height = com.ixvavex.paymentui.R.dimen.clip_sdk_payment_info_selection_height;
        public static final int clip_sdk_pin_pad_number_background_size = com.ixvavex.paymentui.R.dimen.clip_sdk_pin_pad_number_background_size;
        public static final int clip_sdk_pin_pad_number_size = com.ixvavex.paymentui.R.dimen.clip_sdk_pin_pad_number_size;
        public static final int clip_sdk_progress_size = com.ixvavex.paymentui.R.dimen.clip_sdk_progress_size;
        public static final int clip_sdk_progress_small_size = com.ixvavex.paymentui.R.dimen.clip_sdk_progress_small_size;
        public static final int clip_sdk_reader_connect_button_height = com.ixvavex.paymentui.R.dimen.clip_sdk_reader_connect_button_height;
        public static final int clip_sdk_reader_connect_button_width = com.ixvavex.paymentui.R.dimen.clip_sdk_reader_connect_button_width;
        public static final int clip_sdk_remote_payment_extra_small_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_remote_payment_extra_small_margin;
        public static final int clip_sdk_remote_payment_large_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_remote_payment_large_margin;
        public static final int clip_sdk_remote_payment_normal_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_remote_payment_normal_margin;
        public static final int clip_sdk_remote_payment_small_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_remote_payment_small_margin;
        public static final int clip_sdk_segmented_control_height = com.ixvavex.paymentui.R.dimen.clip_sdk_segmented_control_height;
        public static final int clip_sdk_settings_battery_height = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_battery_height;
        public static final int clip_sdk_settings_battery_width = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_battery_width;
        public static final int clip_sdk_settings_divider_height = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_divider_height;

        public static final int clip_sdk_settings_extra_small_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_extra_small_margin;
        public static final int clip_sdk_settings_large_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_large_margin;
        public static final int clip_sdk_settings_large_text = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_large_text;
        public static final int clip_sdk_settings_normal_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_normal_margin;
        public static final int clip_sdk_settings_normal_text = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_normal_text;
        public static final int clip_sdk_settings_small_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_small_margin;
        public static final int clip_sdk_settings_small_text = com.ixvavex.paymentui.R.dimen.clip_sdk_settings_small_text;
        public static final int clip_sdk_small_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_small_padding;
        public static final int clip_sdk_stepper_arrow_icon = com.ixvavex.paymentui.R.dimen.clip_sdk_stepper_arrow_icon;
        public static final int clip_sdk_stepper_arrow_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_stepper_arrow_padding;
        public static final int clip_sdk_tab_height = com.ixvavex.paymentui.R.dimen.clip_sdk_tab_height;
        public static final int clip_sdk_terminal_dollar_size_large = com.ixvavex.paymentui.R.dimen.clip_sdk_terminal_dollar_size_large;
        public static final int clip_sdk_terminal_dollar_size_medium = com.ixvavex.paymentui.R.dimen.clip_sdk_terminal_dollar_size_medium;

        public static final int clip_sdk_terminal_dollar_size_mini = com.ixvavex.paymentui.R.dimen.clip_sdk_terminal_dollar_size_mini;
        public static final int clip_sdk_terminal_dollar_size_small = com.ixvavex.paymentui.R.dimen.clip_sdk_terminal_dollar_size_small;
        public static final int clip_sdk_terminal_dollar_size_x_large = com.ixvavex.paymentui.R.dimen.clip_sdk_terminal_dollar_size_x_large;
        public static final int clip_sdk_terminal_general_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_terminal_general_margin;
        public static final int clip_sdk_text_input_text_size = com.ixvavex.paymentui.R.dimen.clip_sdk_text_input_text_size;
        public static final int clip_sdk_text_size_medium = com.ixvavex.paymentui.R.dimen.clip_sdk_text_size_medium;
        public static final int clip_sdk_tips_numpad_height = com.ixvavex.paymentui.R.dimen.clip_sdk_tips_numpad_height;
        public static final int clip_sdk_tips_top_margin = com.ixvavex.paymentui.R.dimen.clip_sdk_tips_top_margin;
        public static final int clip_sdk_toolbar_shadow_height = com.ixvavex.paymentui.R.dimen.clip_sdk_toolbar_shadow_height;
        public static final int clip_sdk_toolbar_title = com.ixvavex.paymentui.R.dimen.clip_sdk_toolbar_title;
        public static final int clip_sdk_toolbar_title_top_bottom_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_toolbar_title_top_bottom_padding;

        public static final int clip_sdk_up_button_icon_size = com.ixvavex.paymentui.R.dimen.clip_sdk_up_button_icon_size;
        public static final int clip_sdk_up_button_padding = com.ixvavex.paymentui.R.dimen.clip_sdk_up_button_padding;
        public static final int match_parent = com.ixvavex.paymentui.R.dimen.match_parent;
        public static final int stepper_text_size = com.ixvavex.paymentui.R.dimen.stepper_text_size;
    }

    public static final class drawable {

        public static final int clip_sdk_accent_background = com.ixvavex.paymentui.R.drawable.clip_sdk_accent_background;
        public static final int clip_sdk_background_digit_button_disabled = com.ixvavex.paymentui.R.drawable.clip_sdk_background_digit_button_disabled;
        public static final int clip_sdk_background_digit_button_enabled = com.ixvavex.paymentui.R.drawable.clip_sdk_background_digit_button_enabled;
        public static final int clip_sdk_background_digit_button_pressed = com.ixvavex.paymentui.R.drawable.clip_sdk_background_digit_button_pressed;
        public static final int clip_sdk_background_digit_button_selector = com.ixvavex.paymentui.R.drawable.clip_sdk_background_digit_button_selector;
        public static final int clip_sdk_background_primary_button_disabled = com.ixvavex.paymentui.R.drawable.clip_sdk_background_primary_button_disabled;
        public static final int clip_sdk_background_primary_button_enabled = com.ixvavex.paymentui.R.drawable.clip_sdk_background_primary_button_enabled;
        public static final int clip_sdk_background_primary_button_pressed = com.ixvavex.paymentui.R.drawable.clip_sdk_background_primary_button_pressed;
        public static final int clip_sdk_background_primary_button_selector = com.ixvavex.paymentui.R.drawable.clip_sdk_background_primary_button_selector;
        public static final int clip_sdk_background_reader_disconnected = com.ixvavex.paymentui.R.drawable.clip_sdk_background_reader_disconnected;

        public static final int clip_sdk_background_secondary_button_disabled = com.ixvavex.paymentui.R.drawable.clip_sdk_background_secondary_button_disabled;
        public static final int clip_sdk_background_secondary_button_enabled = com.ixvavex.paymentui.R.drawable.clip_sdk_background_secondary_button_enabled;
        public static final int clip_sdk_background_secondary_button_pressed = com.ixvavex.paymentui.R.drawable.clip_sdk_background_secondary_button_pressed;
        public static final int clip_sdk_background_secondary_button_selector = com.ixvavex.paymentui.R.drawable.clip_sdk_background_secondary_button_selector;
        public static final int clip_sdk_background_signature = com.ixvavex.paymentui.R.drawable.clip_sdk_background_signature;
        public static final int clip_sdk_divider_item_list = com.ixvavex.paymentui.R.drawable.clip_sdk_divider_item_list;
        public static final int clip_sdk_dot = com.ixvavex.paymentui.R.drawable.clip_sdk_dot;
        public static final int clip_sdk_pay_with_points_bg = com.ixvavex.paymentui.R.drawable.clip_sdk_pay_with_points_bg;
        public static final int clip_sdk_pin_pad_number_background = com.ixvavex.paymentui.R.drawable.clip_sdk_pin_pad_number_background;
        public static final int clip_sdk_segmented_rounded_border = com.ixvavex.paymentui.R.drawable.clip_sdk_segmented_rounded_border;

        public static final int clip_sdk_segmented_rounded_border_btn_left = com.ixvavex.paymentui.R.drawable.clip_sdk_segmented_rounded_border_btn_left;
        public static final int clip_sdk_segmented_rounded_border_btn_right = com.ixvavex.paymentui.R.drawable.clip_sdk_segmented_rounded_border_btn_right;
        public static final int clip_sdk_toolbar_shadow = com.ixvavex.paymentui.R.drawable.clip_sdk_toolbar_shadow;
        public static final int clip_sdk_white_radius = com.ixvavex.paymentui.R.drawable.clip_sdk_white_radius;
        public static final int ic_clip_sdk_arrow_back = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_arrow_back;
        public static final int ic_clip_sdk_arrow_drop_down = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_arrow_drop_down;
        public static final int ic_clip_sdk_arrow_left = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_arrow_left;
        public static final int ic_clip_sdk_arrow_right = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_arrow_right;
        public static final int ic_clip_sdk_back_login = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_back_login;
        public static final int ic_clip_sdk_backspace = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_backspace;
        public static final int ic_clip_sdk_battery = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_battery;
        public static final int ic_clip_sdk_battery_empty = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_battery_empty;
        public static final int ic_clip_sdk_battery_full = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_battery_full;
        public static final int ic_clip_sdk_battery_half = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_battery_half;
        public static final int ic_clip_sdk_cancel = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_cancel;
        public static final int ic_clip_sdk_cancelled_transaction = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_cancelled_transaction;
        public static final int ic_clip_sdk_card_amex = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_card_amex;
        public static final int ic_clip_sdk_card_discover = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_card_discover;
        public static final int ic_clip_sdk_card_generic = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_card_generic;
        public static final int ic_clip_sdk_card_jcb = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_card_jcb;
        public static final int ic_clip_sdk_card_mastercard = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_card_mastercard;
        public static final int ic_clip_sdk_card_visa = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_card_visa;
        public static final int ic_clip_sdk_check = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_check;
        public static final int ic_clip_sdk_checkmark_round_unfilled = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_checkmark_round_unfilled;
        public static final int ic_clip_sdk_clipboard = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_clipboard;
        public static final int ic_clip_sdk_close = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_close;
        public static final int ic_clip_sdk_delete = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_delete;
        public static final int ic_clip_sdk_drop_alert_error = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_drop_alert_error;
        public static final int ic_clip_sdk_error = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_error;
        public static final int ic_clip_sdk_fail_alert = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_fail_alert;
        public static final int ic_clip_sdk_launcher_background = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_launcher_background;
        public static final int ic_clip_sdk_logo = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_logo;
        public static final int ic_clip_sdk_logo_login = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_logo_login;
        public static final int ic_clip_sdk_pay_with_points = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_pay_with_points;
        public static final int ic_clip_sdk_reader_plus = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_reader_plus;
        public static final int ic_clip_sdk_reader_plus_small = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_reader_plus_small;
        public static final int ic_clip_sdk_reader_plus_two = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_reader_plus_two;
        public static final int ic_clip_sdk_search = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_search;
        public static final int ic_clip_sdk_success = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_success;
        public static final int ic_clip_sdk_success_alert = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_success_alert;
        public static final int ic_clip_sdk_waiting_emv_card = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_waiting_emv_card;
        public static final int ic_clip_sdk_waiting_phone = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_waiting_phone;
        public static final int ic_clip_sdk_waiting_reader = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_waiting_reader;
        public static final int ic_clip_sdk_waiting_reader_cover = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_waiting_reader_cover;

        public static final int ic_clip_sdk_waiting_swipe_card = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_waiting_swipe_card;
        public static final int ic_clip_sdk_warning = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_warning;
        public static final int ic_clip_sdk_wifi = com.ixvavex.paymentui.R.drawable.ic_clip_sdk_wifi;
    }

    public static final class font {

        public static final int clip_sdk_din_pro_bold = com.ixvavex.paymentui.R.font.clip_sdk_din_pro_bold;
        public static final int clip_sdk_din_pro_italic = com.ixvavex.paymentui.R.font.clip_sdk_din_pro_italic;
        public static final int clip_sdk_din_pro_medium = com.ixvavex.paymentui.R.font.clip_sdk_din_pro_medium;
        public static final int clip_sdk_din_pro_regular = com.ixvavex.paymentui.R.font.clip_sdk_din_pro_regular;
        public static final int clip_sdk_dinpro = com.ixvavex.paymentui.R.font.clip_sdk_dinpro;
        public static final int clip_sdk_roboto_light = com.ixvavex.paymentui.R.font.clip_sdk_roboto_light;
        public static final int clip_sdk_roboto_medium = com.ixvavex.paymentui.R.font.clip_sdk_roboto_medium;
        public static final int clip_sdk_roboto_regular = com.ixvavex.paymentui.R.font.clip_sdk_roboto_regular;
    }

    public static final class id {

        public static final int appbar = com.ixvavex.paymentui.R.id.appbar;
        public static final int btnLoginBack = com.ixvavex.paymentui.R.id.btnLoginBack;
        public static final int btnNegativeDialog = com.ixvavex.paymentui.R.id.btnNegativeDialog;
        public static final int btnNeutralDialog = com.ixvavex.paymentui.R.id.btnNeutralDialog;
        public static final int btnPositiveDialog = com.ixvavex.paymentui.R.id.btnPositiveDialog;
        public static final int cancelButtonList = com.ixvavex.paymentui.R.id.cancelButtonList;
        public static final int clipDialogContainer = com.ixvavex.paymentui.R.id.clipDialogContainer;
        public static final int clipDialogListContainer = com.ixvavex.paymentui.R.id.clipDialogListContainer;
        public static final int clipLogo = com.ixvavex.paymentui.R.id.clipLogo;
        public static final int contentButtons = com.ixvavex.paymentui.R.id.contentButtons;
        public static final int emailEditText = com.ixvavex.paymentui.R.id.emailEditText;
        public static final int emailInputLayout = com.ixvavex.paymentui.R.id.emailInputLayout;
        public static final int loginButton = com.ixvavex.paymentui.R.id.loginButton;
        public static final int loginFrame = com.ixvavex.paymentui.R.id.loginFrame;
        public static final int loginView = com.ixvavex.paymentui.R.id.loginView;
        public static final int passwordEditText = com.ixvavex.paymentui.R.id.passwordEditText;
        public static final int passwordInputLayout = com.ixvavex.paymentui.R.id.passwordInputLayout;
        public static final int progress = com.ixvavex.paymentui.R.id.progress;
        public static final int progressBarLoader = com.ixvavex.paymentui.R.id.progressBarLoader;
        public static final int recyclerItemListDialog = com.ixvavex.paymentui.R.id.recyclerItemListDialog;
        public static final int textItemDialog = com.ixvavex.paymentui.R.id.textItemDialog;
        public static final int title = com.ixvavex.paymentui.R.id.title;
        public static final int toolbar = com.ixvavex.paymentui.R.id.toolbar;
        public static final int txtContentDialog = com.ixvavex.paymentui.R.id.txtContentDialog;
        public static final int txtTitleDialog = com.ixvavex.paymentui.R.id.txtTitleDialog;
        public static final int txtTitleListDialog = com.ixvavex.paymentui.R.id.txtTitleListDialog;
    }

    public static final class integer {

        public static final int clip_sdk_cpv_default_anim_duration = com.ixvavex.paymentui.R.integer.clip_sdk_cpv_default_anim_duration;
        public static final int clip_sdk_cpv_default_anim_steps = com.ixvavex.paymentui.R.integer.clip_sdk_cpv_default_anim_steps;
        public static final int clip_sdk_cpv_default_anim_swoop_duration = com.ixvavex.paymentui.R.integer.clip_sdk_cpv_default_anim_swoop_duration;
        public static final int clip_sdk_cpv_default_anim_sync_duration = com.ixvavex.paymentui.R.integer.clip_sdk_cpv_default_anim_sync_duration;
        public static final int clip_sdk_cpv_default_max_progress = com.ixvavex.paymentui.R.integer.clip_sdk_cpv_default_max_progress;
        public static final int clip_sdk_cpv_default_progress = com.ixvavex.paymentui.R.integer.clip_sdk_cpv_default_progress;
        public static final int clip_sdk_cpv_default_start_angle = com.ixvavex.paymentui.R.integer.clip_sdk_cpv_default_start_angle;
        public static final int clip_sdk_font_weight_bold = com.ixvavex.paymentui.R.integer.clip_sdk_font_weight_bold;
        public static final int clip_sdk_font_weight_medium = com.ixvavex.paymentui.R.integer.clip_sdk_font_weight_medium;
        public static final int clip_sdk_font_weight_regular = com.ixvavex.paymentui.R.integer.clip_sdk_font_weight_regular;
    }

    public static final class layout {

        public static final int clip_sdk_activity_login = com.ixvavex.paymentui.R.layout.clip_sdk_activity_login;
        public static final int clip_sdk_generic_dialog = com.ixvavex.paymentui.R.layout.clip_sdk_generic_dialog;
        public static final int clip_sdk_generic_dialog_list = com.ixvavex.paymentui.R.layout.clip_sdk_generic_dialog_list;
        public static final int clip_sdk_item_list = com.ixvavex.paymentui.R.layout.clip_sdk_item_list;
    }

    public static final class string {

        public static final int app_name = com.ixvavex.paymentui.R.string.app_name;
        public static final int clip_sdk_cancel = com.ixvavex.paymentui.R.string.clip_sdk_cancel;
        public static final int clip_sdk_collapsing_item_behavior = com.ixvavex.paymentui.R.string.clip_sdk_collapsing_item_behavior;
        public static final int clip_sdk_currency_text = com.ixvavex.paymentui.R.string.clip_sdk_currency_text;
        public static final int clip_sdk_custom_toolbar_behavior = com.ixvavex.paymentui.R.string.clip_sdk_custom_toolbar_behavior;
        public static final int clip_sdk_email = com.ixvavex.paymentui.R.string.clip_sdk_email;
        public static final int clip_sdk_hidden_card_text = com.ixvavex.paymentui.R.string.clip_sdk_hidden_card_text;
        public static final int clip_sdk_login = com.ixvavex.paymentui.R.string.clip_sdk_login;
        public static final int clip_sdk_login_failed = com.ixvavex.paymentui.R.string.clip_sdk_login_failed;
        public static final int clip_sdk_network_error = com.ixvavex.paymentui.R.string.clip_sdk_network_error;
        public static final int clip_sdk_network_error_message = com.ixvavex.paymentui.R.string.clip_sdk_network_error_message;
        public static final int clip_sdk_ok = com.ixvavex.paymentui.R.string.clip_sdk_ok;
        public static final int clip_sdk_password = com.ixvavex.paymentui.R.string.clip_sdk_password;
        public static final int clip_sdk_please_enter_password = com.ixvavex.paymentui.R.string.clip_sdk_please_enter_password;
        public static final int clip_sdk_please_enter_username = com.ixvavex.paymentui.R.string.clip_sdk_please_enter_username;
    }

    public static final class style {

        public static final int ClipSdkAccentActivatedTheme = com.ixvavex.paymentui.R.style.ClipSdkAccentActivatedTheme;
        public static final int ClipSdkAppTheme = com.ixvavex.paymentui.R.style.ClipSdkAppTheme;
        public static final int ClipSdkBaseTheme = com.ixvavex.paymentui.R.style.ClipSdkBaseTheme;
        public static final int ClipSdkDialogActionButton = com.ixvavex.paymentui.R.style.ClipSdkDialogActionButton;
        public static final int ClipSdkDialogAnimation = com.ixvavex.paymentui.R.style.ClipSdkDialogAnimation;
        public static final int ClipSdkDialogAnimationBottom = com.ixvavex.paymentui.R.style.ClipSdkDialogAnimationBottom;
        public static final int ClipSdkDialogBottomTheme = com.ixvavex.paymentui.R.style.ClipSdkDialogBottomTheme;

        public static final int ClipSdkDialogCancelListButton = com.ixvavex.paymentui.R.style.ClipSdkDialogCancelListButton;
        public static final int ClipSdkLoginTheme = com.ixvavex.paymentui.R.style.ClipSdkLoginTheme;

        public static final int TextAppearance_Clip_Sdk_BoldFontPath = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_BoldFontPath;
        public static final int TextAppearance_Clip_Sdk_ButtonSubText = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_ButtonSubText;
        public static final int TextAppearance_Clip_Sdk_ButtonText = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_ButtonText;
        public static final int TextAppearance_Clip_Sdk_DetailPaymentRequestLabel = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_DetailPaymentRequestLabel;
        public static final int TextAppearance_Clip_Sdk_DetailPaymentRequestValue = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_DetailPaymentRequestValue;
        public static final int TextAppearance_Clip_Sdk_DialogItemList = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_DialogItemList;
        public static final int TextAppearance_Clip_Sdk_DialogListTitle = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_DialogListTitle;
        public static final int TextAppearance_Clip_Sdk_EnterDataRemotePayment = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_EnterDataRemotePayment;
        public static final int TextAppearance_Clip_Sdk_InfoConnectionReaderText = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_InfoConnectionReaderText;

        public static final int TextAppearance_Clip_Sdk_MediumFontPath = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_MediumFontPath;
        public static final int TextAppearance_Clip_Sdk_Normal = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_Normal;
        public static final int TextAppearance_Clip_Sdk_OptionsSettingsExtraText = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_OptionsSettingsExtraText;
        public static final int TextAppearance_Clip_Sdk_OptionsSettingsLabelText = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_OptionsSettingsLabelText;
        public static final int TextAppearance_Clip_Sdk_OptionsSettingsValueText = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_OptionsSettingsValueText;
        public static final int TextAppearance_Clip_Sdk_PaymentRequestSuccessMessage = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_PaymentRequestSuccessMessage;
        public static final int TextAppearance_Clip_Sdk_PaymentRequestSuccessTitle = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_PaymentRequestSuccessTitle;
        public static final int TextAppearance_Clip_Sdk_RegularFontPath = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_RegularFontPath;
        public static final int TextAppearance_Clip_Sdk_StatusTransactionText = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_StatusTransactionText;

        public static final int TextAppearance_Clip_Sdk_ToolbarTitle = com.ixvavex.paymentui.R.style.TextAppearance_Clip_Sdk_ToolbarTitle;

        public static final int Widget_Clip_Sdk_BasePrimaryButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_BasePrimaryButton;
        public static final int Widget_Clip_Sdk_BaseSecondaryButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_BaseSecondaryButton;
        public static final int Widget_Clip_Sdk_BaseSwitch = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_BaseSwitch;
        public static final int Widget_Clip_Sdk_BaseTextInputLayout = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_BaseTextInputLayout;
        public static final int Widget_Clip_Sdk_CancelButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_CancelButton;

        public static final int Widget_Clip_Sdk_DigitNumPad = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_DigitNumPad;
        public static final int Widget_Clip_Sdk_LoginButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_LoginButton;

        public static final int Widget_Clip_Sdk_OffsetPopupMenu = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_OffsetPopupMenu;
        public static final int Widget_Clip_Sdk_PrimaryButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_PrimaryButton;
        public static final int Widget_Clip_Sdk_ProgressLarge = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_ProgressLarge;
        public static final int Widget_Clip_Sdk_ProgressSmall = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_ProgressSmall;
        public static final int Widget_Clip_Sdk_SecondaryButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_SecondaryButton;
        public static final int Widget_Clip_Sdk_SecondarySubTextButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_SecondarySubTextButton;
        public static final int Widget_Clip_Sdk_SecondaryTextButton = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_SecondaryTextButton;
        public static final int Widget_Clip_Sdk_StatusTransactionText = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_StatusTransactionText;

        public static final int Widget_Clip_Sdk_ToolbarNavigation = com.ixvavex.paymentui.R.style.Widget_Clip_Sdk_ToolbarNavigation;
    }

    public static final class styleable {

        public static final int[] ClipSDKCircularProgressView = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView;
        public static final int ClipSDKCircularProgressView_cpv_animAutostart = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_animAutostart;
        public static final int ClipSDKCircularProgressView_cpv_animDuration = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_animDuration;
        public static final int ClipSDKCircularProgressView_cpv_animSteps = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_animSteps;
        public static final int ClipSDKCircularProgressView_cpv_animSwoopDuration = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_animSwoopDuration;
        public static final int ClipSDKCircularProgressView_cpv_animSyncDuration = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_animSyncDuration;
        public static final int ClipSDKCircularProgressView_cpv_background_color = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_background_color;
        public static final int ClipSDKCircularProgressView_cpv_color = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_color;
        public static final int ClipSDKCircularProgressView_cpv_indeterminate = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_indeterminate;
        public static final int ClipSDKCircularProgressView_cpv_maxProgress = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_maxProgress;
        public static final int ClipSDKCircularProgressView_cpv_progress = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_progress;
        public static final int ClipSDKCircularProgressView_cpv_startAngle = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_startAngle;
        public static final int ClipSDKCircularProgressView_cpv_thickness = com.ixvavex.paymentui.R.styleable.ClipSDKCircularProgressView_cpv_thickness;
        public static final int[] ClipSDKCollapsingItemBehavior = com.ixvavex.paymentui.R.styleable.ClipSDKCollapsingItemBehavior;
        public static final int ClipSDKCollapsingItemBehavior_final_height = com.ixvavex.paymentui.R.styleable.ClipSDKCollapsingItemBehavior_final_height;
        public static final int ClipSDKCollapsingItemBehavior_final_start_padding = com.ixvavex.paymentui.R.styleable.ClipSDKCollapsingItemBehavior_final_start_padding;
        public static final int ClipSDKCollapsingItemBehavior_final_top_padding = com.ixvavex.paymentui.R.styleable.ClipSDKCollapsingItemBehavior_final_top_padding;
    }
}
