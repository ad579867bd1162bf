package game2;

import platform.ui.graphics.Image;

/**
 * Builds static menu nodes from parallel id arrays. Nodes exist only for non-null labels.
 */
public final class MenuBuilder implements Runnable {
  static MenuNode[] menuItems;
  static MenuNode backMenu;
  static MenuNode closeMenu;
  static String pendingName;
  static int itemCount;
  static int selectedIndex;
  static int maxHeight;
  static int itemHeight;
  static Image headerText;
  static Image footerText;
  static int[][] itemIndices;
  static String[] itemLabels;
  static MenuNode titleMenu;
  static int itemLabelCount;
  /**
   * Time accumulated on the link screens; it moves the page arrows.
   */
  public static int pendingCount;

  /**
   * All four id arrays need at least labels.length entries, because they are indexed by label
   * position.
   */
  public static void buildMenus(int[] textIds, int[] color1Ids, int[] textIds2, int[] color2Ids, String[] labels) {
    int count = labels.length;
    String[] texts = new String[count];
    Image[] colors1 = new Image[count];
    String[] texts2 = new String[count];
    Image[] colors2 = new Image[count];

    for (int i = 0; i < count; i++) {
      texts[i] = GameScreen2.readString(textIds[i]);
      colors1[i] = GameScreen2.loadImage(color1Ids[i]);
      texts2[i] = GameScreen2.readString(textIds2[i]);
      colors2[i] = GameScreen2.loadImage(color2Ids[i]);
    }

    itemLabels = labels;
    itemLabelCount = 0;
    for (int i = 0; i < labels.length; i++) {
      if (labels[i] != null) {
        itemLabelCount++;
      }
    }

    int barHeight = 0;
    itemHeight = 34;
    // Header and footer images load only with more than one item. Their widths reduce the layout
    // width of every item.
    if (itemLabelCount > 1) {
      headerText = GameScreen2.loadImage(65547);
      footerText = GameScreen2.loadImage(65548);
      barHeight = headerText.getWidth() + footerText.getWidth() + 10;
    }

    // Null labels are dropped, so menuItems indices can differ from positions in labels.
    itemLabels = new String[itemLabelCount];
    menuItems = new MenuNode[itemLabelCount];

    int idx = 0;
    for (int i = 0; i < labels.length; i++) {
      if (labels[i] != null) {
        itemLabels[idx] = labels[i];
        int subItemCount = 0;
        String titleText = null;
        Image fg = null;
        String subText = null;
        Image subColor = null;

        if (colors1[i] != null) fg = colors1[i];
        if (texts[i] != null) titleText = texts[i];
        if (colors2[i] != null) {
          subColor = colors2[i];
          subItemCount = 1;
        }
        if (texts2[i] != null) {
          subText = texts2[i] + GameScreen2.getDisplayName();
        }

        MenuNode node = new MenuNode();
        node.setup(1, 2, subItemCount);
        node.setTitle(titleText, fg, 1);
        // When a second image exists, the image goes in row 0 and the text in row 1. Otherwise the
        // text takes row 0.
        if (subColor != null) {
          node.setItem(0, 1, null, new Image[]{subColor}, 0);
          node.setItem(1, 1, subText, null, 0);
        } else {
          node.setItem(0, 1, subText, null, 0);
        }
        node.keyState[0] = itemHeight;
        node.keyState[1] = 5;
        node.layout(GameScreen2.getWidth() - barHeight, GameScreen2.getBarGap(), false);
        menuItems[idx] = node;
        idx++;
      }
    }

    String title = GameScreen2.readString(46);
    // backMenu and closeMenu share the same title and differ only in their item text.
    backMenu = new MenuNode();
    backMenu.setup(1, 1, 0);
    backMenu.setTitle(title, null, 1);
    backMenu.setItem(0, 1, GameScreen2.readString(136), null, 0);
    backMenu.keyState[0] = 1;
    backMenu.layout(GameScreen2.getWidth(), GameScreen2.getBarGap(), false);

    closeMenu = new MenuNode();
    closeMenu.setup(1, 1, 0);
    closeMenu.setTitle(title, null, 1);
    closeMenu.setItem(0, 1, GameScreen2.readString(137), null, 0);
    closeMenu.keyState[0] = 1;
    closeMenu.layout(GameScreen2.getWidth(), GameScreen2.getBarGap(), false);
  }

  @Override
  public final void run() {
    // A rejected name clears the selection to -1.
    if (!AppHost.openUrl(pendingName)) {
      selectedIndex = -1;
    }
  }
}
