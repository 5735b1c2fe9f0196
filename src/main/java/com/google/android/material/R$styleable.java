package com.google.android.material;

/**
 * Each array lists attribute resource IDs in ascending order. An entry's position is the index
 * used to read its value back from the styled attributes. Inserting, removing or reordering an
 * entry therefore shifts every later index in that array.
 */
public abstract class R$styleable {
    
    public static final int[] ThemeEnforcement;
    public static final int[] Carousel;
    public static final int[] BottomSheetBehavior_Layout;
    public static final int[] Chip;
    public static final int[] ClockFaceView;
    public static final int[] ClockHandView;
    public static final int[] ShapeAppearance;
    public static final int[] MaterialAlertDialog;
    public static final int[] MaterialAutoCompleteTextView;
    public static final int[] MaterialButtonToggleGroup;
    public static final int[] MaterialButton;
    public static final int[] MaterialButtonGroup;
    public static final int[] MaterialButtonGroup_Layout;
    public static final int[] MaterialCalendarItem;
    public static final int[] MaterialCalendar;
    public static final int[] MaterialCardView;
    public static final int[] MaterialCheckBox;
    public static final int[] MaterialDivider;
    public static final int[] MaterialRadioButton;
    public static final int[] MaterialShape;
    public static final int[] MaterialSpring;
    public static final int[] MaterialTextAppearance;
    public static final int[] MaterialTextView;
    public static final int[] MaterialToolbar;
    public static final int[] RadialViewGroup;
    public static final int[] ExtendedFloatingActionButton_Behavior_Layout;
    public static final int[] FloatingActionButton;
    public static final int[] FloatingActionButton_Behavior_Layout;
    public static final int[] FocusRingDrawable;
    public static final int[] ForegroundLinearLayout;
    public static final int[] ScrollingViewBehavior_Layout;
    public static final int[] SideSheetBehavior_Layout;
    public static final int[] SnackbarLayout;
    public static final int[] SwitchMaterial;
    public static final int[] StateListSizeChange;
    public static final int[] TextInputLayout;
    public static final int[] TextInputEditText;

    static {
        // The arrays are filled in a different order from their declarations. That is harmless
        // because no array refers to another, but each final field must still be assigned exactly
        // once here.
        ThemeEnforcement = new int[] { 16842804, 2130903533, 2130903534 };
        Carousel = new int[] { 2130903216, 2130903217, 2130903218, 2130903219, 2130903220, 2130903221, 2130903222, 2130903223, 2130903224, 2130903225, 2130903226 };
        BottomSheetBehavior_Layout = new int[] { 16843039, 16843040, 16843840, 2130903129, 2130903153, 2130903156, 2130903157, 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903164, 2130903165, 2130903166, 2130903167, 2130903666, 2130903908, 2130903909, 2130903910, 2130904087, 2130904089, 2130904090, 2130904094, 2130904193, 2130904204, 2130904217 };
        Chip = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 16844144, 2130903237, 2130903238, 2130903242, 2130903243, 2130903246, 2130903247, 2130903248, 2130903250, 2130903251, 2130903252, 2130903253, 2130903254, 2130903255, 2130903256, 2130903261, 2130903262, 2130903263, 2130903265, 2130903280, 2130903281, 2130903282, 2130903283, 2130903284, 2130903285, 2130903286, 2130903535, 2130903658, 2130903690, 2130903708, 2130903714, 2130904164, 2130904193, 2130904204, 2130904223, 2130904419, 2130904434 };
        ClockFaceView = new int[] { 2130903276, 2130903279 };
        ClockHandView = new int[] { 2130903277, 2130903944, 2130904191 };
        ExtendedFloatingActionButton_Behavior_Layout = new int[] { 2130903154, 2130903155 };
        FloatingActionButton = new int[] { 16842766, 2130903129, 2130903130, 2130903171, 2130903512, 2130903535, 2130903590, 2130903591, 2130903690, 2130903706, 2130903977, 2130904137, 2130904164, 2130904193, 2130904204, 2130904223, 2130904536 };
        // This array holds only the first entry of ExtendedFloatingActionButton_Behavior_Layout,
        // so index 0 reads the same attribute in both.
        FloatingActionButton_Behavior_Layout = new int[] { 2130903154 };
        FocusRingDrawable = new int[] { 2130903638, 2130903639, 2130903640, 2130903641, 2130903642, 2130903643, 2130903644, 2130903645, 2130903646 };
        ForegroundLinearLayout = new int[] { 16843017, 16843264, 2130903662 };
        MaterialAlertDialog = new int[] { 2130903122, 2130903123, 2130903124, 2130903125, 2130903129 };
        MaterialAutoCompleteTextView = new int[] { 16843296, 16843916, 2130903502, 2130904231, 2130904232, 2130904233, 2130904234 };
        MaterialButton = new int[] { 16842964, 16843014, 16843191, 16843192, 16843193, 16843194, 16843237, 2130903129, 2130903130, 2130903421, 2130903512, 2130903707, 2130903709, 2130903711, 2130903712, 2130903715, 2130903716, 2130904076, 2130904164, 2130904180, 2130904181, 2130904182, 2130904183, 2130904193, 2130904204, 2130904293, 2130904294, 2130904485 };
        MaterialButtonGroup = new int[] { 16842766, 16843027, 2130903203, 2130903738, 2130904079, 2130904083, 2130904193, 2130904204 };
        MaterialButtonGroup_Layout = new int[] { 2130903861, 2130903862 };
        MaterialButtonToggleGroup = new int[] { 16842766, 16843027, 2130903235, 2130903738, 2130904190, 2130904193, 2130904204, 2130904238 };
        MaterialCalendar = new int[] { 16843277, 2130903129, 2130903449, 2130903450, 2130903451, 2130903452, 2130904065, 2130904149, 2130904576, 2130904577, 2130904578 };
        MaterialCalendarItem = new int[] { 16843191, 16843192, 16843193, 16843194, 2130903748, 2130903762, 2130903763, 2130903770, 2130903771, 2130903776 };
        MaterialCardView = new int[] { 16843237, 2130903211, 2130903237, 2130903239, 2130903240, 2130903241, 2130903242, 2130904164, 2130904193, 2130904204, 2130904281, 2130904293, 2130904294 };
        MaterialCheckBox = new int[] { 16843015, 2130903196, 2130903198, 2130903200, 2130903201, 2130903206, 2130903227, 2130903244, 2130903538, 2130903545, 2130904164, 2130904538 };
        MaterialDivider = new int[] { 2130903474, 2130903476, 2130903477, 2130903479, 2130903791 };
        // All three entries also appear in MaterialCheckBox, but at different indexes. An index
        // taken from one array must not be used to read the other.
        MaterialRadioButton = new int[] { 2130903206, 2130904164, 2130904538 };
        // These two IDs also end or sit near the end of many other arrays, such as
        // FloatingActionButton, MaterialButton, MaterialCardView and TextInputLayout. The same
        // pair of attributes is read from each of them at a different index.
        MaterialShape = new int[] { 2130904193, 2130904204 };
        MaterialSpring = new int[] { 2130903448, 2130904292 };
        MaterialTextAppearance = new int[] { 16843958, 16844144, 16844159, 2130903658, 2130903871 };
        MaterialTextView = new int[] { 16842804, 16844159, 2130903871 };
        MaterialToolbar = new int[] { 2130903903, 2130903905, 2130904058, 2130904193, 2130904204, 2130904303, 2130904470 };
        RadialViewGroup = new int[] { 2130903944 };
        ScrollingViewBehavior_Layout = new int[] { 2130903163 };
        ShapeAppearance = new int[] { 2130903416, 2130903417, 2130903418, 2130903419, 2130903420, 2130903422, 2130903423, 2130903424, 2130903425, 2130903426 };
        // The first three entries match the first three of BottomSheetBehavior_Layout, so indexes
        // 0 to 2 read the same attributes in both arrays. Later indexes differ.
        SideSheetBehavior_Layout = new int[] { 16843039, 16843040, 16843840, 2130903129, 2130903156, 2130903415, 2130904193, 2130904204 };
        SnackbarLayout = new int[] { 16843039, 2130903076, 2130903102, 2130903126, 2130903129, 2130903130, 2130903512, 2130903973, 2130904193, 2130904204 };
        StateListSizeChange = new int[] { 2130904565 };
        // The single entry here is also the last entry of MaterialCheckBox and
        // MaterialRadioButton.
        SwitchMaterial = new int[] { 2130904538 };
        TextInputEditText = new int[] { 2130904424 };
        TextInputLayout = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130903179, 2130903180, 2130903181, 2130903182, 2130903183, 2130903184, 2130903185, 2130903186, 2130903187, 2130903188, 2130903189, 2130903427, 2130903428, 2130903429, 2130903430, 2130903431, 2130903432, 2130903435, 2130903436, 2130903523, 2130903524, 2130903525, 2130903526, 2130903527, 2130903528, 2130903529, 2130903530, 2130903539, 2130903540, 2130903541, 2130903542, 2130903543, 2130903544, 2130903546, 2130903547, 2130903555, 2130903685, 2130903686, 2130903687, 2130903688, 2130903694, 2130903695, 2130903696, 2130903697, 2130903698, 2130904098, 2130904099, 2130904100, 2130904101, 2130904102, 2130904113, 2130904114, 2130904115, 2130904133, 2130904134, 2130904135, 2130904193, 2130904204, 2130904268, 2130904269, 2130904270, 2130904271, 2130904272, 2130904273, 2130904274, 2130904308, 2130904309, 2130904310 };
    }
    
}
