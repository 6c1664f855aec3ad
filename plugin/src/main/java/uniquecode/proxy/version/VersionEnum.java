/*
 * Whitelist of protocol numbers, with one number held by each constant; the enum is used only
 * through the exact-match check below.
 */
package uniquecode.proxy.version;

public enum VersionEnum {

    V1_8(47),
    V1_9(107),
    V1_9_1(108),
    V1_9_2(109),
    V1_9_4(110),
    V1_10(210),
    V1_11(315),
    V1_11_1(316),
    V1_12(335),
    V1_12_1(338),
    V1_12_2(340),
    V1_13(393),
    V1_13_1(401),
    V1_13_2(404),
    V1_14(477),
    V1_14_1(480),
    V1_14_2(485),
    V1_14_3(490),
    V1_14_4(498),
    V1_15(573),
    V1_15_1(575),
    V1_15_2(578),
    V1_16(735),
    V1_16_1(736),
    V1_16_2(751),
    V1_16_3(753),
    V1_16_4(754),
    V1_17(755),
    V1_17_1(756),
    V1_18(757),
    V1_18_2(758),
    V1_19(759),
    V1_19_1(760),
    V1_19_3(761),
    V1_19_4(762),
    V1_20(763),
    V1_20_2(764),
    V1_20_3(765),
    V1_20_5(766),
    V1_21(767),
    V1_21_2(768),
    V1_21_4(769);

    private final int protocol;

    VersionEnum(int protocol) {
        this.protocol = protocol;
    }

    /**
     * Scans every constant and needs an exact match: 769 matches V1_21_4 and gives true, while
     * 770, or a gap such as 100 between listed numbers, gives false.
     */
    public static boolean isVersionAllowed(int protocol) {
        for (VersionEnum version : values()) {
            if (version.protocol == protocol) {
                return true;
            }
        }
        return false;
    }
}
