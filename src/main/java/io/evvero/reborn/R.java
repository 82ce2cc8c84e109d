package io.evvero.reborn;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 2131034179;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 2131165301;

        public static int ic_launcher_foreground = 2131165302;

        public static int miku_clear_day = 2131165304;

        public static int miku_clear_night = 2131165305;

        public static int miku_cloudy_day = 2131165306;

        public static int miku_cloudy_night = 2131165307;

        public static int miku_fog = 2131165308;

        public static int miku_heavy_rain = 2131165309;

        public static int miku_heavy_snow = 2131165310;

        public static int miku_overcast = 2131165311;

        public static int miku_rain_day = 2131165312;

        public static int miku_rain_night = 2131165313;

        public static int miku_sleet = 2131165314;

        public static int miku_snow_day = 2131165315;

        public static int miku_snow_night = 2131165316;

        public static int miku_splash = 2131165317;

        public static int miku_thunder = 2131165318;

        public static int miku_thunder_night = 2131165319;

        public static int splash = 2131165333;

        public static int weather_clear_day_pixel = 2131165337;

        public static int weather_clear_night_pixel = 2131165338;

        public static int weather_cloudy_pixel = 2131165339;

        public static int weather_fog_pixel = 2131165340;

        public static int weather_hail_pixel = 2131165341;

        public static int weather_haze_pixel = 2131165342;

        public static int weather_partly_cloudy_day_pixel = 2131165343;

        public static int weather_partly_cloudy_night_pixel = 2131165344;

        public static int weather_rain_pixel = 2131165345;

        public static int weather_sleet_pixel = 2131165346;

        public static int weather_snow_pixel = 2131165347;

        public static int weather_thunderstorm_pixel = 2131165348;

        public static int weather_wind_pixel = 2131165349;

        public static int widget_card_dark = 2131165350;

        public static int widget_card_light = 2131165351;

        public static int widget_refresh_icon = 2131165352;

        public static int widget_text_background = 2131165353;
    }

    public static final class id {

        private id() {}

        public static int widget_backdrop = 2131230920;

        public static int widget_city = 2131230921;

        public static int widget_clock = 2131230922;

        public static int widget_content = 2131230923;

        public static int widget_date = 2131230924;

        public static int widget_miku = 2131230925;

        public static int widget_refresh = 2131230926;

        public static int widget_refresh_status = 2131230927;

        public static int widget_root = 2131230928;

        public static int widget_temperature = 2131230929;

        public static int widget_text_column = 2131230930;

        public static int widget_weather = 2131230931;

        public static int widget_weather_stack = 2131230932;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 2131427356;

        public static int widget_compact = 2131427374;

        public static int widget_weather = 2131427375;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131492864;

        public static int ic_launcher_foreground = 2131492865;

        public static int ic_launcher_round = 2131492866;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131558428;

        public static int custom_url_scheme = 2131558454;

        public static int package_name = 2131558456;

        public static int title_activity_main = 2131558459;

        public static int widget_character = 2131558460;

        public static int widget_choose_city = 2131558461;

        public static int widget_compact_name = 2131558462;

        public static int widget_description = 2131558463;

        public static int widget_name = 2131558464;

        public static int widget_refresh = 2131558465;

        public static int widget_refresh_hint = 2131558466;

        public static int widget_waiting = 2131558467;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 2131623941;

        public static int AppTheme_NoActionBar = 2131623942;

        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {

        private xml() {}

        public static int config = 2131755008;

        public static int file_paths = 2131755009;

        public static int widget_compact_info = 2131755010;

        public static int widget_weather_info = 2131755011;
    }
}
