/*
 * Builds a SparseArray covering every integer key from -1 to 99, mapping detailed codes to icon
 * base names. The constructor first asks IconLookup for a cloud cover name chosen by variant and
 * stores it under keys -1 through 3. It then fills keys 4 to 99 with fixed names, many of them
 * shared.
 */
package app.weather.icons;

import android.util.SparseArray;

/** Detailed weather icon names keyed by detailed weather code. */
public class DetailedIconNames extends SparseArray<String> {

    public final IconLookup resolver;
    public final int variant;

    @SuppressWarnings("boxing")
    public DetailedIconNames(IconLookup resolver, int variant) {
        super();
        this.resolver = resolver;
        this.variant = variant;
        // IconLookup builds a fresh CloudIconNames and reads key variant, so variant 3 gives
        // "clouds_scattered", 9 gives "fog", and anything outside 0 to 9 gives the literal string
        // "null".
        String expr = IconLookup.describeCodeOf(resolver, variant);
        // Key -1 matches the default weatherCode of a Conditions, so a reading whose code was
        // never set also gets the cloud cover name.
        put(-1, expr);
        put(0,  expr);
        put(1,  expr);
        put(2,  expr);
        put(3,  expr);

        // From key 4 on, names no longer depend on variant.
        put(4,  "mist");
        put(5,  "mist");
        put(6,  "dust");
        put(7,  "dust");
        put(8,  "dust_storm");
        put(9,  "dust_storm");
        put(10, "haze");
        put(11, "haze");
        put(12, "haze");
        put(13, "lightning");
        put(14, "drizzle");
        put(15, "drizzle");
        put(16, "drizzle");
        put(17, "thunder");
        put(18, "squall");
        put(19, "tornado");
        put(20, "sleet_light");
        put(21, "rain");
        put(22, "snow");
        put(23, "precip");
        put(24, "sleet");
        put(25, "rain_heavy");
        put(26, "precip_heavy");
        put(27, "hail");
        put(28, "fog");
        put(29, "thunder");
        put(30, "dust_storm");
        put(31, "dust_storm");
        put(32, "dust_storm");
        put(33, "dust_storm");
        put(34, "dust_storm");
        put(35, "dust_storm");
        put(36, "drifting_snow");
        put(37, "drifting_snow");
        put(38, "blizzard");
        put(39, "blizzard");
        put(40, "fog");
        put(41, "fog");
        put(42, "fog");
        put(43, "fog");
        put(44, "fog");
        put(45, "fog");
        put(46, "fog");
        put(47, "fog");
        put(48, "fog");
        put(49, "fog");
        put(50, "drizzle_light");
        put(51, "drizzle_light");
        put(52, "drizzle");
        put(53, "drizzle");
        put(54, "drizzle_heavy");
        put(55, "drizzle_heavy");
        put(56, "sleet_light");
        put(57, "sleet");
        put(58, "drizzle_rain");
        put(59, "drizzle_rain_heavy");
        put(60, "rain_light");
        put(61, "rain_light");
        put(62, "rain");
        put(63, "rain");
        put(64, "rain_heavy");
        put(65, "rain_heavy");
        // Keys 66 to 69 alternate between light and heavy names instead of running light, then
        // heavy.
        put(66, "precip_light");
        put(67, "precip_heavy");
        put(68, "precip_light");
        put(69, "precip_heavy");
        put(70, "snow_light");
        put(71, "snow_light");
        put(72, "snow");
        put(73, "snow");
        put(74, "snow_heavy");
        put(75, "snow_heavy");
        put(76, "ice_crystals");
        put(77, "snow_grains");
        put(78, "snow_grains");
        put(79, "precip");
        put(80, "rain_heavy");
        put(81, "rain_heavy");
        put(82, "rain_heavy");
        put(83, "precip_heavy");
        put(84, "precip_heavy");
        put(85, "snow_heavy");
        put(86, "snow_heavy");
        put(87, "snow_grains_light");
        put(88, "snow_grains");
        put(89, "hail");
        put(90, "hail_heavy");
        // Keys 91 to 99 all carry a thunder_ prefix; 96 and 99 share thunder_hail, and 94 and 95
        // share thunder_precip_heavy.
        put(91, "thunder_rain");
        put(92, "thunder_rain_heavy");
        put(93, "thunder_precip");
        put(94, "thunder_precip_heavy");
        put(95, "thunder_precip_heavy");
        put(96, "thunder_hail");
        put(97, "thunder_precip");
        put(98, "thunder_dust");
        put(99, "thunder_hail");
    }
}
