/**
 * The game's data: the static tables of spells, techniques and skill levels with their texts, and
 * the gold; one object (getInstance) holds the item and equipment tables, what the party owns and
 * what each member wears.
 *
 * Ids: items 6xxx (60xx used on enemies, 62xx on a member, 63xx on the whole party, 64xx others),
 * equipment 4HTU (H the slot kind: 0 weapon, 1 armor, 2 head, 3 boots, 4 ornament; T a mask of
 * the roles that may wear it, bit r for role r; U the tier), techniques 2xxx, spells 3xxx (id / 100:
 * 30 thunder, 31 fire, 32 ice; id / 10 % 10: 2 one member, 3 the whole party).
 */
public final class GameData {
    private static GameData instance = null;

    /**
     * Spells: {id, level code, power, 0, MP cost}. The level code picks the levelTable row whose
     * column 0 equals it; code 1 marks the heals usable from the menu, and the buff spells carry
     * 3, 4, 5 for the status they give (0, CHARM, POWER). Cost -1 takes all MP.
     */
    public static final short[][] spellData = {
            {3000, 2, 8, 0, 6},
            {3001, 2, 14, 0, 12},
            {3010, 2, 7, 0, 10},
            {3011, 2, 12, 0, 18},
            {3020, 3, 0, 0, 8},
            {3100, 2, 8, 0, 6},
            {3102, 2, 12, 0, 12},
            {3110, 2, 9, 0, 12},
            {3111, 2, 14, 0, 20},
            {3120, 4, 0, 0, 8},
            {3200, 2, 8, 0, 6},
            {3210, 2, 10, 0, 14},
            {3220, 1, 6, 0, 8},
            {3221, 5, 0, 0, 8},
            {3230, 1, 5, 0, 16}
    };

    /** {name, kind, effect} per spellData row. */
    public static final String[][] spellTexts = {
            {"Lôi kích", "Lôi hệ, một địch.", "Sét đánh một kẻ địch."},
            {"Cuồng lôi kích", "Lôi hệ, một địch.", "Sét mạnh đánh một kẻ địch."},
            {"Lôi bạo", "Lôi hệ, toàn địch.", "Bão sét đánh mọi kẻ địch."},
            {"Thiên lôi bạo", "Lôi hệ, toàn địch.", "Bão sét lớn đánh mọi kẻ địch."},
            {"Lôi thần hộ thể", "Lôi hệ, một người.", "Tăng công kích của một người."},
            {"Hỏa cầu", "Hỏa hệ, một địch.", "Cầu lửa đánh một kẻ địch."},
            {"Độc hỏa cầu", "Hỏa hệ, một địch.", "Cầu lửa độc, có thể gây trúng độc."},
            {"Liệt hỏa", "Hỏa hệ, toàn địch.", "Lửa dữ thiêu mọi kẻ địch."},
            {"Phần thiên liệt hỏa", "Hỏa hệ, toàn địch.", "Biển lửa thiêu mọi kẻ địch."},
            {"Hỏa linh hộ thể", "Hỏa hệ, một người.", "Tăng phòng ngự của một người."},
            {"Băng tiễn", "Băng hệ, một địch.", "Mũi băng bắn liên tiếp một kẻ địch."},
            {"Băng phong trận", "Băng hệ, toàn địch.", "Gió băng quét mọi kẻ địch."},
            {"Thủy linh thuật", "Băng hệ, một người.", "Hồi HP cho một người."},
            {"Băng tâm quyết", "Băng hệ, một người.", "Tăng linh lực của một người."},
            {"Cam lộ thuật", "Băng hệ, cả đội.", "Hồi HP cho cả đội."}
    };

    /**
     * Techniques: {id, level code, power, SP cost}. The level code minus 1 is the levelTable row
     * (the row whose column 0 equals the code). Cost -1 takes the whole SP pool.
     */
    public static final short[][] skillTable = {
            {2000, 1, 0, 4},
            {2001, 1, 6, 6},
            {2010, 2, 5, 10},
            {2011, 2, 8, 16},
            {2020, 1, 0, 6},
            {2040, 1, 0, 20},
            {2100, 1, 7, 8},
            {2110, 1, 10, 0},
            {2111, 3, 0, 8},
            {2112, 2, 12, -1},
            {2120, 1, 0, 5},
            {2121, 4, 0, 10},
            {2200, 1, 6, 6},
            {2201, 1, 5, 8},
            {2202, 3, 0, 6},
            {2210, 1, 0, 8},
            {2211, 3, 0, 10},
            {2240, 6, 0, 20}
    };

    /** {name, kind, effect} per skillTable row. */
    public static final String[][] techniqueTexts = {
            {"Diệu thủ", "Kỹ năng của Lân.", "Trộm vật phẩm của một kẻ địch."},
            {"Phá phong trảm", "Kỹ năng của Lân.", "Chém mạnh một kẻ địch."},
            {"Hoành tảo", "Kỹ năng của Lân.", "Quét kiếm trúng mọi kẻ địch."},
            {"Kiếm khí tung hoành", "Kỹ năng của Lân.", "Kiếm khí mạnh trúng mọi kẻ địch."},
            {"Thanh tâm chưởng", "Kỹ năng của Lân.", "Giải suy nhược, cuồng loạn, trói buộc cho một người."},
            {"Bế quan điều tức", "Kỹ năng của Lân.", "Hồi đầy HP, tăng sức mạnh, nhưng ngủ say vài lượt."},
            {"Lưu tinh trụy", "Kỹ năng của Nhã.", "Sao băng rơi vào một kẻ địch."},
            {"Kim tiền tiêu", "Kỹ năng của Nhã.", "Ném tiền vàng đánh kẻ địch, tốn tiền vàng."},
            {"Định thân chú", "Kỹ năng của Nhã.", "Trói buộc mọi kẻ địch."},
            {"Thiên tinh vẫn", "Kỹ năng của Nhã.", "Mưa sao băng, dùng hết khí."},
            {"Giải độc thuật", "Kỹ năng của Nhã.", "Giải độc cho một người."},
            {"Hộ thể khí tráo", "Kỹ năng của Nhã.", "Màn khí che chắn một người."},
            {"Phi hoa trảm", "Kỹ năng của Yên.", "Chém một kẻ địch."},
            {"Hấp tinh", "Kỹ năng của Yên.", "Hút sức kẻ địch, hồi MP cho mình."},
            {"Loạn tâm chú", "Kỹ năng của Yên.", "Làm một kẻ địch cuồng loạn."},
            {"Phá chướng", "Kỹ năng của Yên.", "Xóa phép bảo hộ của mọi kẻ địch."},
            {"Nhuyễn cân thuật", "Kỹ năng của Yên.", "Giảm công kích của mọi kẻ địch."},
            {"Băng phách hộ thân", "Kỹ năng của Yên.", "Hóa băng thân, kháng đòn trong vài lượt."}
    };

    /**
     * Skill levels: {code, multiplier, base, turns}. Spell and technique level codes and the item
     * status codes find their row by column 0; damage is power × (level + 3) × multiplier + base,
     * and a status lasts the row's turns.
     */
    public static final short[][] levelTable = {
            {1, 3, 10, 3},
            {2, 4, 20, 3},
            {3, 2, 10, 3},
            {4, 2, 10, 3},
            {5, 2, 10, 3},
            {6, 3, 15, 4},
            {7, 3, 20, 5},
            {8, 2, 5, 4},
            {9, 2, 8, 3},
            {10, 1, 4, 3}
    };
    public static final int multiplierColumn = 1;
    public static final int baseColumn = 2;
    /** Turns a status lasts. */
    public static final int turnsColumn = 3;
    /** Row of the poison an enemy or a thrown item gives. */
    public static final int poisonRow = 7;
    /** Rows of the enemies' attack buff and of their lowered critical chance. */
    public static final int attackBuffRow = 8;
    public static final int focusDownRow = 9;
    /** Levels of the enemies' own buffs: {levelTable code, turns, level}; row 6 is the attack buff. */
    public static final short[][] skillLevels = {
            {3, 3, 0},
            {4, 3, 0},
            {5, 3, 1},
            {6, 4, 1},
            {7, 4, 1},
            {8, 4, 2},
            {9, 5, 2}
    };

    public static int gold;
    public static final int maxMoney = 999999;

    /** Owned stacks never pass this count (the shop refuses more). */
    private static final int STACK_MAX = 99;

    /** Items: {id, price, effect code, amount}. See the class comment for the effect codes. */
    public short[][] itemTable = {
            {6001, 40, 8, 5},
            {6002, 90, 8, 10},
            {6003, 60, 0, 8},
            {6004, 120, 0, 14},
            {6005, 250, 0, 25},
            {6006, 80, 3, 0},
            {6007, 80, 4, 0},
            {6008, 80, 5, 0},
            {6009, 80, 6, 0},
            {6010, 120, 3, 0},
            {6011, 120, 4, 0},
            {6012, 150, 5, 0},
            {6013, 100, 0, 0},
            {6014, 100, 0, 0},
            {6015, 100, 0, 0},
            {6016, 100, 0, 0},
            {6201, 50, 1, 100},
            {6202, 150, 1, 300},
            {6203, 400, 1, 800},
            {6204, 60, 2, 40},
            {6205, 180, 2, 120},
            {6206, 450, 2, 300},
            {6207, 250, 33, 150},
            {6208, 700, 33, 500},
            {6209, 200, 1, 100},
            {6210, 600, 1, 400},
            {6211, 1200, 33, 300},
            {6212, 60, 0, 0},
            {6213, 60, 0, 0},
            {6214, 60, 0, 0},
            {6215, 150, 0, 0},
            {6216, 300, 0, 0},
            {6217, 120, 5, 0},
            {6218, 120, 6, 0},
            {6219, 40, 0, 0},
            {6220, 100, 4, 0},
            {6221, 100, 4, 0},
            {6222, 150, 0, 0},
            {6223, 350, 0, 0},
            {6224, 200, 7, 0},
            {6301, 400, 1, 200},
            {6302, 1000, 33, 300},
            {6401, 500, 80, 0},
            {6402, 500, 81, 0},
            {6403, 500, 82, 0},
            {6404, 300, 83, 0},
            {6405, 300, 84, 0},
            {6406, 300, 85, 0},
            {6407, 300, 86, 0},
            {6408, 300, 87, 0},
            {6409, 300, 89, 0},
            {6410, 300, 90, 0},
            {6411, 400, 91, 0},
            {6412, 400, 92, 0},
            {6413, 400, 93, 0},
            {6414, 800, 94, 0},
            {6430, 0, 0, 0}
    };

    /** {name, description, effect} per itemTable row. */
    public String[][] itemNames = {
            {"Độc châm", "Kim tẩm độc.", "Ném vào địch, có thể gây trúng độc."},
            {"Độc tiêu", "Phi tiêu tẩm độc.", "Ném vào địch, có thể gây trúng độc."},
            {"Phi đao", "Dao nhỏ để ném.", "Ném gây sát thương cho địch."},
            {"Phi tiêu", "Tiêu sắt để ném.", "Ném gây sát thương cho địch."},
            {"Lôi hỏa châu", "Hạt nổ lửa sét.", "Ném gây sát thương lớn cho địch."},
            {"Suy nhược phù", "Bùa yếu sức.", "Xóa tăng công kích của địch."},
            {"Phá giáp phù", "Bùa phá giáp.", "Xóa tăng phòng ngự của địch."},
            {"Tán thần phù", "Bùa tán thần.", "Xóa tăng linh lực của địch."},
            {"Hao vận phù", "Bùa xui xẻo.", "Xóa phúc vận của địch."},
            {"Nhuyễn cân tán", "Bột mềm gân.", "Giảm công kích của địch."},
            {"Cuồng loạn tán", "Bột loạn trí.", "Làm địch cuồng loạn."},
            {"Định thân phù", "Bùa định thân.", "Trói buộc một kẻ địch."},
            {"Phá thuẫn phù", "Bùa phá khiên.", "Xóa khiên của địch."},
            {"Phá kính phù", "Bùa phá gương.", "Xóa phản đòn của địch."},
            {"Phá hộ phù", "Bùa phá hộ thân.", "Xóa hộ thân của địch."},
            {"Phá linh phù", "Bùa phá linh.", "Xóa bảo hộ của địch."},
            {"Kim sang dược", "Thuốc trị thương.", "Hồi 100 HP cho một người."},
            {"Hồi xuân đan", "Đan dược hồi sức.", "Hồi 300 HP cho một người."},
            {"Đại hoàn đan", "Đan dược quý.", "Hồi 800 HP cho một người."},
            {"Thanh tâm lộ", "Nước thanh tâm.", "Hồi 40 MP cho một người."},
            {"Ngưng thần đan", "Đan dược tĩnh tâm.", "Hồi 120 MP cho một người."},
            {"Tử kim đan", "Đan dược quý.", "Hồi 300 MP cho một người."},
            {"Song linh tán", "Thuốc song linh.", "Hồi 150 HP và MP cho một người."},
            {"Cửu chuyển đan", "Tiên đan.", "Hồi 500 HP và MP cho một người."},
            {"Hoàn hồn hương", "Hương gọi hồn.", "Cứu tỉnh một người, hồi 100 HP."},
            {"Hoàn hồn đan", "Đan gọi hồn.", "Cứu tỉnh một người, hồi 400 HP."},
            {"Phục sinh lộ", "Nước phục sinh.", "Cứu tỉnh một người, hồi HP và MP."},
            {"Giải nhược tán", "Thuốc giải.", "Giải suy nhược cho một người."},
            {"Thanh thần tán", "Thuốc giải.", "Giải cuồng loạn cho một người."},
            {"Giải định tán", "Thuốc giải.", "Giải trói buộc cho một người."},
            {"Phản kính phù", "Bùa gương.", "Phản đòn đánh về kẻ địch."},
            {"Đại phản kính phù", "Bùa gương lớn.", "Phản đòn đánh về kẻ địch."},
            {"Hộ thân phù", "Bùa hộ thân.", "Che chở một người vài lượt."},
            {"Kim cang phù", "Bùa kim cang.", "Bảo hộ một người vài lượt."},
            {"Giải độc đan", "Thuốc giải độc.", "Giải độc cho một người."},
            {"Tật phong tán", "Bột gió.", "Tăng tốc độ một người."},
            {"Thiết bích tán", "Bột sắt.", "Tăng phòng ngự một người."},
            {"Sinh cơ tán", "Bột sinh cơ.", "Hồi dần HP và MP."},
            {"Bách thảo tán", "Bột trăm cỏ.", "Hồi dần HP, MP, tăng tốc độ, phòng ngự."},
            {"Linh thuẫn phù", "Bùa khiên.", "Khiên linh che chắn một người."},
            {"Hồi xuân tán", "Thuốc cả đội.", "Hồi 200 HP cho cả đội."},
            {"Thánh linh tán", "Thuốc cả đội.", "Hồi 300 HP và MP cho cả đội."},
            {"Viêm chú quyển", "Sách phép lửa.", "Học Hỏa cầu (Nhã, Yên)."},
            {"Lôi chú quyển", "Sách phép sét.", "Học Lôi kích (Lân, Yên)."},
            {"Băng chú quyển", "Sách phép băng.", "Học Băng phong trận (Lân, Nhã)."},
            {"Linh chi", "Nấm linh.", "Tăng linh lực mãi mãi."},
            {"Ưng nhãn châu", "Ngọc mắt ưng.", "Tăng tỉ lệ chí mạng mãi mãi."},
            {"Phong linh quả", "Quả gió.", "Tăng né tránh mãi mãi."},
            {"Thiết cốt thảo", "Cỏ cứng xương.", "Tăng phòng ngự mãi mãi."},
            {"Hổ cốt tửu", "Rượu xương hổ.", "Tăng công kích mãi mãi."},
            {"Thần hành thảo", "Cỏ chạy nhanh.", "Tăng tốc độ mãi mãi."},
            {"Tứ diệp thảo", "Cỏ bốn lá.", "Tăng phúc vận mãi mãi."},
            {"Hỏa linh châu", "Ngọc lửa.", "Tăng hỏa lực mãi mãi."},
            {"Băng linh châu", "Ngọc băng.", "Tăng băng lực mãi mãi."},
            {"Lôi linh châu", "Ngọc sét.", "Tăng lôi lực mãi mãi."},
            {"Ngộ tính đan", "Đan khai ngộ.", "Tăng thiên phú mãi mãi."},
            {"Giải chú thảo", "Cỏ thuốc quý.", "Vật phẩm nhiệm vụ."}
    };

    /**
     * Equipment: {id, power, attack, speed, defense, evasion, luck, critical, weapon status, element,
     * price}. Columns 1 to 7 are the bonuses the equip page previews. The weapon status is put on
     * the enemy hit: -3 paralysis, -5 poison, 7 sleep, 8 silence, 9 slow, 10 weaken, 0 none. The
     * element (0 fire, 1 thunder, 2 ice) is the weapon's attack type.
     */
    public short[][] equipTable = {
            {4011, 0, 6, 0, 0, 0, 0, 2, 0, 0, 50},
            {4012, 0, 12, 0, 0, 0, 0, 3, 0, 0, 300},
            {4013, 0, 20, 1, 0, 0, 0, 4, 9, 0, 900},
            {4015, 0, 34, 2, 0, 0, 1, 6, 7, 0, 3000},
            {4021, 2, 4, 0, 0, 0, 0, 2, 0, 1, 50},
            {4022, 3, 9, 0, 0, 0, 0, 3, 0, 1, 300},
            {4023, 5, 15, 1, 0, 1, 0, 4, 8, 1, 900},
            {4024, 8, 26, 2, 0, 2, 0, 5, -3, 1, 3000},
            {4041, 1, 5, 1, 0, 0, 0, 2, 0, 2, 50},
            {4042, 2, 10, 1, 0, 0, 0, 3, 0, 2, 300},
            {4043, 3, 17, 2, 0, 1, 0, 4, -5, 2, 900},
            {4044, 5, 28, 3, 0, 2, 0, 6, 10, 2, 3000},
            {4112, 0, 0, 0, 5, 0, 0, 0, 0, 0, 120},
            {4113, 0, 0, 0, 10, 0, 0, 0, 0, 0, 500},
            {4115, 0, 0, -1, 22, 0, 0, 0, 0, 0, 2500},
            {4162, 1, 0, 0, 4, 1, 0, 0, 0, 0, 120},
            {4163, 2, 0, 0, 8, 1, 0, 0, 0, 0, 500},
            {4164, 3, 0, 0, 11, 2, 0, 0, 0, 0, 900},
            {4165, 4, 0, 0, 14, 2, 0, 0, 0, 0, 1400},
            {4166, 5, 0, 0, 18, 3, 0, 0, 0, 0, 2200},
            {4167, 7, 0, 0, 22, 3, 0, 0, 0, 0, 3200},
            {4212, 0, 0, 0, 3, 0, 0, 0, 0, 0, 100},
            {4213, 0, 0, 0, 6, 0, 0, 0, 0, 0, 400},
            {4214, 0, 0, 0, 12, 0, 0, 0, 0, 0, 2000},
            {4262, 1, 0, 0, 2, 0, 1, 0, 0, 0, 100},
            {4263, 2, 0, 0, 4, 0, 1, 0, 0, 0, 400},
            {4264, 3, 0, 0, 6, 0, 2, 0, 0, 0, 800},
            {4265, 4, 0, 0, 9, 0, 2, 0, 0, 0, 1800},
            {4266, 6, 0, 0, 11, 0, 3, 0, 0, 0, 2800},
            {4312, 0, 0, 1, 1, 1, 0, 0, 0, 0, 80},
            {4313, 0, 0, 2, 2, 1, 0, 0, 0, 0, 350},
            {4314, 0, 0, 3, 3, 2, 0, 0, 0, 0, 700},
            {4315, 0, 0, 3, 6, 2, 0, 0, 0, 0, 1600},
            {4316, 0, 0, 6, 4, 4, 0, 0, 0, 0, 2600},
            {4362, 0, 0, 1, 1, 1, 0, 0, 0, 0, 80},
            {4363, 0, 0, 2, 1, 2, 0, 0, 0, 0, 200},
            {4364, 0, 0, 3, 2, 2, 0, 0, 0, 0, 700},
            {4365, 0, 0, 4, 3, 3, 0, 0, 0, 0, 1000},
            {4366, 0, 0, 5, 4, 4, 0, 0, 0, 0, 2000},
            {4367, 0, 0, 7, 5, 5, 0, 0, 0, 0, 3000},
            {4412, 0, 2, 0, 0, 0, 1, 1, 0, 0, 150},
            {4413, 2, 0, 0, 1, 0, 2, 0, 0, 0, 400},
            {4414, 0, 5, 0, 0, 0, 0, 2, 0, 0, 900},
            {4415, 0, 8, 1, 2, 0, 0, 3, 0, 0, 2000},
            {4416, 3, 6, 0, 3, 0, 3, 3, 0, 0, 3000},
            {4462, 2, 0, 0, 0, 1, 1, 0, 0, 0, 150},
            {4463, 3, 0, 0, 1, 0, 2, 0, 0, 0, 300},
            {4464, 5, 0, 0, 0, 0, 2, 0, 0, 0, 600},
            {4465, 6, 0, 0, 2, 1, 2, 0, 0, 0, 1200},
            {4466, 8, 0, 1, 2, 2, 3, 0, 0, 0, 2500},
            {4470, 5, 5, 1, 1, 1, 5, 2, 0, 0, 4000},
            {4471, 0, 0, 0, 2, 1, 3, 0, 0, 0, 300},
            {4472, 0, 0, 0, 6, 0, 0, 0, 0, 0, 1000},
            {4473, 6, 0, 0, 4, 2, 2, 1, 0, 0, 2800},
            {4474, 0, 4, 0, 5, 0, 1, 2, 0, 0, 3200}
    };

    /** {name, description, wearers} per equipTable row. */
    public String[][] equipTexts = {
            {"Trúc kiếm", "Kiếm tre tập luyện.", "Lân dùng."},
            {"Thiết kiếm", "Kiếm sắt bền chắc.", "Lân dùng."},
            {"Thanh cương kiếm", "Kiếm thép, làm chậm địch.", "Lân dùng."},
            {"Long tuyền kiếm", "Bảo kiếm, khiến địch ngủ.", "Lân dùng."},
            {"Trúc phiến", "Quạt tre.", "Nhã dùng."},
            {"Thiết phiến", "Quạt nan sắt.", "Nhã dùng."},
            {"Vũ mao phiến", "Quạt lông, phong ấn địch.", "Nhã dùng."},
            {"Phượng vũ phiến", "Quạt lông phượng, làm tê liệt địch.", "Nhã dùng."},
            {"Ma tiên", "Roi đay.", "Yên dùng."},
            {"Bì tiên", "Roi da.", "Yên dùng."},
            {"Xà cốt tiên", "Roi xương rắn, gây độc.", "Yên dùng."},
            {"Long cân tiên", "Roi gân rồng, làm địch suy yếu.", "Yên dùng."},
            {"Bố y", "Áo vải.", "Lân dùng."},
            {"Bì giáp", "Giáp da.", "Lân dùng."},
            {"Thiết giáp", "Giáp sắt nặng.", "Lân dùng."},
            {"Sa y", "Áo lụa mỏng.", "Nhã, Yên dùng."},
            {"Cẩm y", "Áo gấm.", "Nhã, Yên dùng."},
            {"Vân y", "Áo mây.", "Nhã, Yên dùng."},
            {"Tiên y", "Áo tiên.", "Nhã, Yên dùng."},
            {"Hà y", "Áo ráng chiều.", "Nhã, Yên dùng."},
            {"Thiên y", "Áo trời.", "Nhã, Yên dùng."},
            {"Bố cân", "Khăn vải.", "Lân dùng."},
            {"Bì quan", "Mũ da.", "Lân dùng."},
            {"Thiết khôi", "Mũ sắt.", "Lân dùng."},
            {"Mộc trâm", "Trâm gỗ.", "Nhã, Yên dùng."},
            {"Ngọc trâm", "Trâm ngọc.", "Nhã, Yên dùng."},
            {"Kim thoa", "Thoa vàng.", "Nhã, Yên dùng."},
            {"Phượng thoa", "Thoa phượng.", "Nhã, Yên dùng."},
            {"Châu quan", "Mũ ngọc trai.", "Nhã, Yên dùng."},
            {"Thảo hài", "Giày cỏ.", "Lân dùng."},
            {"Bố hài", "Giày vải.", "Lân dùng."},
            {"Bì ngoa", "Ủng da.", "Lân dùng."},
            {"Thiết ngoa", "Ủng sắt.", "Lân dùng."},
            {"Phong hành ngoa", "Ủng gió.", "Lân dùng."},
            {"Tú hài", "Giày thêu.", "Nhã, Yên dùng."},
            {"Sa hài", "Giày lụa.", "Nhã, Yên dùng."},
            {"Cẩm hài", "Giày gấm.", "Nhã, Yên dùng."},
            {"Vân hài", "Giày mây.", "Nhã, Yên dùng."},
            {"Lăng ba hài", "Giày lướt sóng.", "Nhã, Yên dùng."},
            {"Tiên hài", "Giày tiên.", "Nhã, Yên dùng."},
            {"Hộ phù", "Bùa hộ mệnh.", "Lân dùng."},
            {"Ngọc bội", "Ngọc đeo.", "Lân dùng."},
            {"Hổ phù", "Bùa hổ.", "Lân dùng."},
            {"Long bội", "Ngọc rồng.", "Lân dùng."},
            {"Thần phù", "Bùa thần.", "Lân dùng."},
            {"Hương nang", "Túi thơm.", "Nhã, Yên dùng."},
            {"Ngọc hoàn", "Vòng ngọc.", "Nhã, Yên dùng."},
            {"Minh châu", "Ngọc sáng.", "Nhã, Yên dùng."},
            {"Thủy tinh hoàn", "Vòng thủy tinh.", "Nhã, Yên dùng."},
            {"Phượng hoàn", "Vòng phượng.", "Nhã, Yên dùng."},
            {"Thất tinh châu", "Ngọc bảy sao.", "Cả ba dùng."},
            {"Bình an phù", "Bùa bình an.", "Cả ba dùng."},
            {"Hộ tâm kính", "Gương che ngực.", "Cả ba dùng."},
            {"Thái cực bội", "Ngọc thái cực.", "Cả ba dùng."},
            {"Kim cương trạc", "Vòng kim cương.", "Cả ba dùng."}
    };

    /** Texts of an empty equipment slot. */
    private static final String[] NOTHING = {"Không", "Chưa trang bị.", ""};

    // Owned lists: rows {table row, count}, ended by a row whose table row is -1. Each list has
    // one row more than its table, so the end row is always there.
    public short[][] recoveryItems;
    public short[][] attackItems;
    public short[][] miscItems;
    public short[][] weapons;
    public short[][] armors;
    public short[][] headwear;
    public short[][] boots;
    public short[][] ornaments;

    /**
     * Worn equipTable rows, six per role from role × 6: weapon, armor, head, boots and two
     * ornaments; -1 is an empty slot. The weapon slot is never empty.
     */
    public short[] equipment = new short[18];

    private GameData() {
        this.newRun();
    }

    /** What a run starts with (newRun again for each new game): 300 gold, the starting items, each role's tier-1 weapon. */
    public void newRun() {
        gold = 300;
        this.recoveryItems = newList(this.itemTable.length);
        this.attackItems = newList(this.itemTable.length);
        this.miscItems = newList(this.itemTable.length);
        this.weapons = newList(this.equipTable.length);
        this.armors = newList(this.equipTable.length);
        this.headwear = newList(this.equipTable.length);
        this.boots = newList(this.equipTable.length);
        this.ornaments = newList(this.equipTable.length);
        for (int i = 0; i < this.equipment.length; i++) {
            this.equipment[i] = -1;
        }
        // Each member starts with the tier-1 weapon of their role.
        this.equipment[0] = this.indexOf((short) 4011);
        this.equipment[6] = this.indexOf((short) 4021);
        this.equipment[12] = this.indexOf((short) 4041);
        this.addItem((short) 6201, (short) 3);
        this.addItem((short) 6204, (short) 2);
    }

    public static GameData getInstance() {
        if (instance == null) {
            instance = new GameData();
        }
        return instance;
    }

    private static short[][] newList(int rows) {
        short[][] list = new short[rows + 1][2];
        for (int i = 0; i < list.length; i++) {
            list[i][0] = -1;
        }
        return list;
    }

    /** Row of spellData whose id is code; 0 when none is. */
    public static short spellIndexOf(short code) {
        for (short i = 0; i < spellData.length; i++) {
            if (spellData[i][0] == code) {
                return i;
            }
        }
        return 0;
    }

    /** Row of an item (6xxx) in itemTable or of equipment (4xxx) in equipTable; -1 for none. */
    public short indexOf(short id) {
        short[][] table = id / 1000 == 4 ? this.equipTable : this.itemTable;
        for (short i = 0; i < table.length; i++) {
            if (table[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    /** The owned list an id goes to. */
    private short[][] listOf(short id) {
        switch (id / 100) {
        case 40:
            return this.weapons;
        case 41:
            return this.armors;
        case 42:
            return this.headwear;
        case 43:
            return this.boots;
        case 44:
            return this.ornaments;
        case 60:
            return this.attackItems;
        case 62:
        case 63:
            return this.recoveryItems;
        default:
            return this.miscItems;
        }
    }

    /** Adds count of an item or piece of equipment; a stack stops at 99. */
    public void addItem(short id, short count) {
        short[][] list = this.listOf(id);
        short row = this.indexOf(id);
        int i = 0;
        while (list[i][0] != -1 && list[i][0] != row) {
            i++;
        }
        list[i][0] = row;
        list[i][1] = (short) Math.min(list[i][1] + count, STACK_MAX);
    }

    /** Takes count away; a stack that runs out leaves the list and the rows after it move up. */
    public void removeItem(short id, short count) {
        short[][] list = this.listOf(id);
        short row = this.indexOf(id);
        for (int i = 0; list[i][0] != -1; i++) {
            if (list[i][0] != row) {
                continue;
            }
            list[i][1] -= count;
            if (list[i][1] <= 0) {
                for (int j = i; list[j][0] != -1; j++) {
                    list[j][0] = list[j + 1][0];
                    list[j][1] = list[j + 1][1];
                }
            }
            return;
        }
    }

    /** How many of an id are owned. */
    public short countOf(short id) {
        short[][] list = this.listOf(id);
        short row = this.indexOf(id);
        for (int i = 0; list[i][0] != -1; i++) {
            if (list[i][0] == row) {
                return list[i][1];
            }
        }
        return 0;
    }

    /** {name, description, effect or wearers} of an item or piece of equipment. */
    public String[] getItemInfo(short id) {
        if (id / 1000 == 4) {
            return this.equipTexts[this.indexOf(id)];
        }
        return this.itemNames[this.indexOf(id)];
    }

    /** The table row of an item or piece of equipment (price in column 1 or 10). */
    public short[] dataOf(short id) {
        if (id / 1000 == 4) {
            return this.equipTable[this.indexOf(id)];
        }
        return this.itemTable[this.indexOf(id)];
    }

    /** The texts of the rows of an owned list, in its order. */
    public String[][] namesOf(short[][] list) {
        int count = 0;
        while (list[count][0] != -1) {
            count++;
        }
        boolean equip = list == this.weapons || list == this.armors || list == this.headwear
                || list == this.boots || list == this.ornaments;
        String[][] names = new String[count][];
        for (int i = 0; i < count; i++) {
            names[i] = equip ? this.equipTexts[list[i][0]] : this.itemNames[list[i][0]];
        }
        return names;
    }

    /**
     * What wearing row index of list in slot of role would change: entry c (1 to 7) is the
     * change of equipTable column c against what the slot holds now.
     */
    public short[] previewEquip(short[][] list, byte index, byte role, byte slot) {
        short[] delta = new short[8];
        short worn = this.equipment[role * 6 + slot];
        for (int c = 1; c < delta.length; c++) {
            delta[c] = (short) (this.equipTable[list[index][0]][c] - (worn >= 0 ? this.equipTable[worn][c] : 0));
        }
        return delta;
    }

    /** Wears row index of list in slot of role; what the slot held goes back to the owned list. */
    public void equip(short[][] list, byte index, byte role, byte slot) {
        short row = list[index][0];
        short worn = this.equipment[role * 6 + slot];
        this.equipment[role * 6 + slot] = row;
        this.removeItem(this.equipTable[row][0], (short) 1);
        if (worn >= 0) {
            this.addItem(this.equipTable[worn][0], (short) 1);
        }
    }

    /** Texts of the 18 slots, six per role in role order. */
    public String[][] equippedNames() {
        String[][] names = new String[this.equipment.length][];
        for (int i = 0; i < names.length; i++) {
            names[i] = this.equipment[i] >= 0 ? this.equipTexts[this.equipment[i]] : NOTHING;
        }
        return names;
    }
}
