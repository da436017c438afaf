package net.ixnotix.ledger;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bottom_nav_item_color = 2131034145;
        public static int danger = 2131034160;
        public static int danger_bg = 2131034161;
        public static int gold = 2131034208;
        public static int gold_dim = 2131034209;
        public static int gold_light = 2131034210;
        public static int green_dark = 2131034211;
        public static int green_deep = 2131034212;
        public static int green_light = 2131034213;
        public static int green_mid = 2131034214;
        public static int green_pale = 2131034215;
        public static int success = 2131034857;
        public static int text_danger = 2131034864;
        public static int text_inverse = 2131034865;
        public static int text_muted = 2131034866;
        public static int text_primary = 2131034867;
    }

    public static final class drawable {
        private drawable() {}

        public static int calc_input_bg = 2131165313;
        public static int calc_input_box_focused = 2131165314;
        public static int calc_input_box_normal = 2131165315;
        public static int ic_calculator = 2131165322;
        public static int ic_home = 2131165331;
        public static int ic_launcher_background = 2131165333;
        public static int ic_launcher_foreground = 2131165334;
        public static int ic_ledgers = 2131165335;
        public static int ic_logout = 2131165336;
        public static int ic_paydates = 2131165344;
        public static int ic_services = 2131165346;
    }

    public static final class id {
        private id() {}

        public static int accountBalance = 2131230768;
        public static int accountName = 2131230769;
        public static int accountSpinner = 2131230770;
        public static int accountsRecycler = 2131230771;
        public static int action_logout = 2131230783;
        public static int addTransactionButton = 2131230793;
        public static int amountInput = 2131230798;
        public static int bottomNav = 2131230814;
        public static int cancelButton = 2131230817;
        public static int clearButton = 2131230830;
        public static int col0 = 2131230835;
        public static int col1 = 2131230836;
        public static int col2 = 2131230837;
        public static int col3 = 2131230838;
        public static int dateInput = 2131230853;
        public static int dateText = 2131230854;
        public static int emptyText = 2131230887;
        public static int endDateInput = 2131230889;
        public static int errorText = 2131230893;
        public static int fragmentContainer = 2131230911;
        public static int linksChipGroup = 2131230949;
        public static int loginButton = 2131230952;
        public static int loginProgress = 2131230953;
        public static int motdText = 2131230988;
        public static int nav_calculator = 2131231014;
        public static int nav_home = 2131231015;
        public static int nav_ledgers = 2131231016;
        public static int nav_paydates = 2131231017;
        public static int nav_services = 2131231018;
        public static int noteInput = 2131231030;
        public static int passwordInput = 2131231044;
        public static int payBillsButton = 2131231048;
        public static int payDatesContainer = 2131231049;
        public static int presetChipGroup = 2131231056;
        public static int rowsContainer = 2131231071;
        public static int saveButton = 2131231072;
        public static int searchInput = 2131231083;
        public static int serverUrlInput = 2131231111;
        public static int serverUrlText = 2131231112;
        public static int serviceDetails = 2131231113;
        public static int serviceDueAmount = 2131231114;
        public static int serviceName = 2131231115;
        public static int servicesRecycler = 2131231116;
        public static int spinner1 = 2131231130;
        public static int spinner1Label = 2131231131;
        public static int spinner2 = 2131231132;
        public static int spinner2Label = 2131231133;
        public static int startDateInput = 2131231144;
        public static int swipeRefresh = 2131231154;
        public static int toolbar = 2131231190;
        public static int total0 = 2131231193;
        public static int total1 = 2131231194;
        public static int total2 = 2131231195;
        public static int total3 = 2131231196;
        public static int transactionsRecycler = 2131231198;
        public static int transferButton = 2131231199;
        public static int trxAmount = 2131231208;
        public static int trxCategory = 2131231209;
        public static int trxDetails = 2131231210;
        public static int usernameInput = 2131231216;
    }

    public static final class layout {
        private layout() {}

        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_server_settings = 2131427358;
        public static int dialog_form = 2131427375;
        public static int fragment_calculator = 2131427376;
        public static int fragment_home = 2131427377;
        public static int fragment_ledgers = 2131427378;
        public static int fragment_paydates = 2131427379;
        public static int fragment_services = 2131427380;
        public static int item_account = 2131427381;
        public static int item_calculator_row = 2131427382;
        public static int item_service = 2131427383;
        public static int item_transaction = 2131427384;
    }

    public static final class menu {
        private menu() {}

        public static int bottom_nav_menu = 2131558400;
        public static int main_menu = 2131558401;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131820553;
        public static int SectionHeader = 2131820880;
    }
}
