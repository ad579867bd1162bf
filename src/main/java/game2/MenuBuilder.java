/*
 * Builds one menu page per non-null label from parallel arrays of string and image ids, plus two
 * single-item fallback menus, loading all text and images through GameScreen2. Results sit in
 * static fields shared with the rest of the class, with linkUrls and linkPages kept at matching
 * indices. buildMenus must run before any page is shown. run hands pendingUrl to AppHost.openUrl
 * and resets selectedIndex when the call returns false.
 */
package game2;

import platform.ui.graphics.Image;

public final class MenuBuilder implements Runnable {
  /**
   * One page per non-null label, in label order; entry k goes with linkUrls[k].
   */
  static MenuNode[] linkPages;
  static MenuNode noLinkMenu;
  static MenuNode linkFailedMenu;
  /**
   * run opens this URL, so it must be set before run is called.
   */
  static String pendingUrl;
  static int shownPage;
  static int selectedIndex;
  static int savedPage;
  static int openCommand;
  static Image leftArrow;
  static Image rightArrow;
  static int[][] itemIndices;
  static String[] linkUrls;
  static MenuNode shownMenu;
  static int linkCount;
  /**
   * Time accumulated on the link screens; it moves the page arrows.
   */
  public static int arrowTime;

  /**
   * titleIds, titleImageIds, bodyTextIds and bodyImageIds are read at every position of labels, so
   * each must be at least as long as labels. A null label still has its strings and images loaded
   * but gets no page.
   */
  public static void buildMenus(int[] titleIds, int[] titleImageIds, int[] bodyTextIds, int[] bodyImageIds, String[] labels) {
    int count = labels.length;
    String[] titles = new String[count];
    Image[] titleImages = new Image[count];
    String[] bodyTexts = new String[count];
    Image[] bodyImages = new Image[count];

    for (int i = 0; i < count; i++) {
      titles[i] = GameScreen2.readString(titleIds[i]);
      titleImages[i] = GameScreen2.loadImage(titleImageIds[i]);
      bodyTexts[i] = GameScreen2.readString(bodyTextIds[i]);
      bodyImages[i] = GameScreen2.loadImage(bodyImageIds[i]);
    }

    linkUrls = labels;
    linkCount = 0;
    for (int i = 0; i < labels.length; i++) {
      if (labels[i] != null) {
        linkCount++;
      }
    }

    int arrowsWidth = 0;
    // openCommand is stored into keyState[0] of every link page.
    openCommand = 34;
    // The arrow images load only with more than one item. Their widths reduce the layout width
    // of every item.
    if (linkCount > 1) {
      leftArrow = GameScreen2.loadImage(65547);
      rightArrow = GameScreen2.loadImage(65548);
      arrowsWidth = leftArrow.getWidth() + rightArrow.getWidth() + 10;
    }

    // Null labels are dropped, so linkPages indices can differ from positions in labels.
    linkUrls = new String[linkCount];
    linkPages = new MenuNode[linkCount];

    int idx = 0;
    for (int i = 0; i < labels.length; i++) {
      if (labels[i] != null) {
        linkUrls[idx] = labels[i];
        int pageLayout = 0;
        String titleText = null;
        Image titleImage = null;
        String bodyText = null;
        Image bodyImage = null;

        if (titleImages[i] != null) titleImage = titleImages[i];
        if (titles[i] != null) titleText = titles[i];
        // A body image switches the page to layout 1 and takes item 0, pushing the text to item 1.
        if (bodyImages[i] != null) {
          bodyImage = bodyImages[i];
          pageLayout = 1;
        }
        if (bodyTexts[i] != null) {
          // The display name is appended only when body text exists.
          bodyText = bodyTexts[i] + GameScreen2.getDisplayName();
        }

        MenuNode node = new MenuNode();
        node.setup(1, 2, pageLayout);
        node.setTitle(titleText, titleImage, 1);
        if (bodyImage != null) {
          node.setItem(0, 1, null, new Image[]{bodyImage}, 0);
          node.setItem(1, 1, bodyText, null, 0);
        } else {
          node.setItem(0, 1, bodyText, null, 0);
        }
        node.keyState[0] = openCommand;
        node.keyState[1] = 5;
        // Example: with arrow widths 12 and 12, arrowsWidth is 34 and each page lays out 34
        // narrower than the screen; a single link keeps the full width.
        node.layout(GameScreen2.getWidth() - arrowsWidth, GameScreen2.getPlayHeight(), false);
        linkPages[idx] = node;
        idx++;
      }
    }

    String title = GameScreen2.readString(46);
    // noLinkMenu and linkFailedMenu share the same title and differ only in their item text.
    noLinkMenu = new MenuNode();
    noLinkMenu.setup(1, 1, 0);
    noLinkMenu.setTitle(title, null, 1);
    noLinkMenu.setItem(0, 1, GameScreen2.readString(136), null, 0);
    // Unlike link pages, these set keyState[0] to 1 and lay out at full screen width without the
    // arrow margin.
    noLinkMenu.keyState[0] = 1;
    noLinkMenu.layout(GameScreen2.getWidth(), GameScreen2.getPlayHeight(), false);

    linkFailedMenu = new MenuNode();
    linkFailedMenu.setup(1, 1, 0);
    linkFailedMenu.setTitle(title, null, 1);
    linkFailedMenu.setItem(0, 1, GameScreen2.readString(137), null, 0);
    linkFailedMenu.keyState[0] = 1;
    linkFailedMenu.layout(GameScreen2.getWidth(), GameScreen2.getPlayHeight(), false);
  }

  /**
   * Leaves selectedIndex unchanged when AppHost.openUrl returns true.
   */
  @Override
  public final void run() {
    // A rejected link clears the selection to -1.
    if (!AppHost.openUrl(pendingUrl)) {
      selectedIndex = -1;
    }
  }
}
