package game2;

import engine.ui.gfx.Graphics;

/**
 * Draws a gauge with its icon and badge, and holds the sprites, cell grids and strings that reset2
 * drops. Drawing after reset2 needs the nulled sprite fields set again.
 */
public final class BoardRenderer {
    public boolean m_active;
    public boolean m_highlighted;
    private boolean m_alive;
    private GameMenu m_state;
    private int m_nCountCtl;
    private boolean m_modeA;
    private boolean m_modeB;
    private boolean m_modeC;
    /** 画像 */
    private Animation2 m_iconSprite;
    /** 画像 */
    private Animation2 m_altIconSprite;
    /** 画像 */
    private Animation2 m_leftPanel;
    private int m_cursorX;
    private int m_cursorY;
    private int m_badgeX;
    private int m_badgeY;
    private int m_baseY2;
    private int m_anchorX;
    private int m_anchorY;
    private int m_nLimitM;
    private int m_gaugeWidth;
    private int m_gaugeInsetY;
    private int m_nLimitP;
    private int m_nCountLimit;
    private int m_menuHeight;
    private int m_badgeY2;
    /** 画像 */
    private Animation2 m_handB;
    /** 画像 */
    private Animation2 m_handC;
    private boolean m_allowSkip;
    private int m_comboCount;
    /** 画像 */
    private Animation2 m_iconSprite2;
    private int m_maxCount2;
    private int m_maxPages;


    /** 画像 */
    private Animation2[] m_emblemSprites;
    /** 画像 */
    private Animation2[] m_medalSprites;
    /** 画像 */
    private Animation2[] m_colPanelsA;
    /** 画像 */
    private Animation2[] m_colPanelsB;
    /** 画像 */
    private Animation2[] m_coinSprites;
    /** 画像 */
    private Animation2[] m_keySprites;
    /** 画像 */
    private Animation2[] m_cellSprites;
    /** 画像 */
    private Animation2[] m_altOverlaySpritesA;
    /** 画像 */
    private Animation2[] m_altOverlaySpritesB;
    /** 画像 */
    private Animation2[] m_altOverlaySpritesC;
    /** 画像 */
    private Animation2[] m_eighteenSprites;
    /** 画像 */
    private Animation2[] m_bannerTwoSprites;
    /** 画像 */
    private Animation2[] m_crestSprites;
    /** 画像 */
    private Animation2[] m_dialSprites;
    /** 画像 */
    private Animation2[] m_baseSprites;
    /** 画像 */
    private Animation2[] m_bonusLargeSprites;
    /** 画像 */
    private Animation2[] m_fiveSprites;
    /** 画像 */
    private Animation2[] m_bonusSmallSprites;
    /** 画像 */
    private Animation2[] m_bottomSprites;
    /** 画像 */
    private Animation2[] m_downLargeSprites;
    /** 画像 */
    private Animation2[] m_downSmallSprites;
    /** 画像 */
    private Animation2[] m_bulbSprites;
    /** 画像 */
    private Animation2[] m_bodyPieces;
    /** 画像 */
    private Animation2[] m_edgeSprites;
    /** 画像 */
    private Animation2[] m_cardSprites;
    /** 画像 */
    private Animation2[] m_boltSprites;
    /** 画像 */
    private Animation2[] m_elevenSprites;
    /** 画像 */
    private Animation2[] m_anchorSprites;
    /** 画像 */
    private Animation2[] m_normalSpritesC;
    /** 画像 */
    private Animation2 m_mainSprite;
    /** 画像 */
    private Animation2 m_countSprite;
    /** 画像 */
    private Animation2 m_fontSprite;
    /** 画像 */
    private Animation2[] m_overlaySprites;
    /** 画像 */
    private Animation2 m_cursorSprite2;
    /** 画像 */
    private Animation2 m_bannerSprite2;
    /** 画像 */
    private Animation2[] m_barSprites2;
    /** 画像 */
    private Animation2[] m_buttonSprites;
    /** 画像 */
    private Animation2[] m_frames2;
    /** 画像 */
    private Animation2 m_headerSprite;
    /** 画像 */
    private Animation2 m_blankCell;
    /** 画像 */
    private Animation2 m_hudThird;
    /** 画像 */
    private Animation2 m_hudFourth;
    /** 画像 */
    private Animation2 m_cursorSprite;
    /** 画像 */
    private Animation2 m_bannerSprite;
    /** 画像 */
    private Animation2[] m_barSprites;
    /** 画像 */
    private Animation2[] m_buttons;
    /** 画像 */
    private Animation2 m_activeSlot;
    /** 画像 */
    private Animation2[] m_extras;
    /** 配列 */
    private int[][] m_edgeBits;
    /** 配列 */
    private int[][] m_enemyStates;
    /** 配列 */
    private int[][] m_boardValues;
    /** 配列 */
    private int[] m_bottomFlags;
    /** 配列 */
    private int[] m_distance;
    /** 配列 */
    private int[] m_lineLengths;
    /** 配列 */
    private int[] m_rolls;
    /** 配列 */
    private int[] m_allowed;
    /** 配列 */
    private int[] m_delaysA;
    /** 配列 */
    private int[] m_delaysB;
    /** 配列 */
    private int[] m_countA;
    /** 配列 */
    private int[] m_countB;
    /** 配列 */
    private int[] m_countC;
    /** 配列 */
    private int[] m_countersC;
    /** 配列 */
    private int[] m_bonusX;
    /** 配列 */
    private int[] m_bonusY;
    private boolean m_fastMode;
    /**
     * Divisor for the mode A gauge when neither m_active nor m_alive is set. A count of 3 fills
     * exactly m_nLimitP.
     */
    private int m_baseLevelA = 3;
    private int m_countB2;
    private int m_countC2;
    /**
     * Divisor for the mode B gauge. A count of 2 fills exactly m_nLimitP.
     */
    private int m_baseLevelB = 2;
    /**
     * Divisor for the mode C gauge. Each count adds a whole m_nLimitP to the width.
     */
    private int m_baseLevelC = 1;
    private Cell[][] m_cells;
    private Cell[][] m_bottomTiles;
    private Cell[][] m_cellsC;
    private Cell[][] m_cellsD;


    private Cell[][] m_BorderCells;
    private String[] m_keys;
    private String[] m_itemNames;
    private String[] m_highPrizeLabels;
    private String m_keyItemName;
    private String m_keyItemName2;
    private String m_keyItemName3;
    private String m_displayNum;
    private StringBuffer mStringBuffer;
    private String m_displayChar;
    private String m_label;
    private String m_customText;


    private String m_mainMessage;
    private String m_subMessage;
    private String m_prettyPrize;
    private String m_okProperty;
    private String m_prizeLabel;
    private String m_prevBtnLabel;
    private String m_nextBtnLabel;
    private String m_counterLabel;
    private String m_counterMessage;
    private String m_pageLabel;
    private String m_emptyMessage;



    private int m_nBottomX;



    /**
     * Puts the gauge anchor at the centre of the given rectangle, moved down by m_baseY2 plus the
     * screen adjustment. Only anchor-placed slots in paintSlot read it, so call this before
     * painting them.
     */
    public final void layout(int x, int y, int w, int h, int nScreenAdjustY) {
        // w >> 1 halves and drops any remainder: x 0 and w 241 give 120.
        this.m_anchorX = x + (w >> 1);
        // Example: y 0, h 320, m_baseY2 4 and nScreenAdjustY -10 give 160 + 4 - 10 = 154.
        this.m_anchorY = y + (h >> 1) + this.m_baseY2 + nScreenAdjustY;
    }


    /**
     * Draws only the main sprite at the origin. After reset2 has nulled m_mainSprite this throws
     * NullPointerException.
     */
    public final void paint(final Graphics g) {
        this.m_mainSprite.render(g, 0, 0);
    }

    /**
     * Draws the left panel, then for the first enabled mode the gauge bar, icon, top strip and
     * badge. Later calls paint over earlier ones, so the badge ends on top. The position comes
     * from one of three placements chosen by nSlot: anchor-relative, fixed fields, or the origin.
     */
    public final void paintSlot(final Graphics g, final int nSlot) {
        int x2 = 0;
        int y2 = 0;
        // x2: placed relative to the anchor, y2: placed at fixed positions, neither: at the origin
        if ((this.m_state.keyLocked && nSlot == 27) || nSlot == 28 || nSlot == 29 || nSlot == 30) {
            // Slot 27 uses the anchor placement only while m_state.keyLocked is set. Otherwise it
            // falls through to the origin placement, like any slot not listed here.
            x2 = 1;
        } else if (nSlot == 26 || nSlot == 31) {
            y2 = 1;
        }

        // These stay 0 for origin-placed slots, so the gauge bar, icon and badge below are also
        // drawn at 0, 0 for those slots.
        int n10 = 0;
        int n11 = 0;
        if (x2 != 0) {
            n10 = this.m_anchorX + this.m_nBottomX;
            n11 = this.m_anchorY + this.m_gaugeInsetY;
            this.m_leftPanel.render(g, n10, n11);
        } else if (y2 != 0) {
            n10 = this.m_cursorX;
            n11 = this.m_cursorY;
            this.m_leftPanel.render(g, n10, n11);

        } else {
            this.m_leftPanel.render(g, 0, 0);
        }
        // The modes are tested in the order A, B, C. If several are set only the first is drawn,
        // and with none set only the left panel appears.
        if (this.m_modeA) {
            int nWidth = 0;
            int nCombo = this.m_comboCount;
            // With m_allowSkip the count is drawn one lower, but it never goes below 0. A count of
            // 1 draws no gauge part, so the bar is only m_menuHeight wide.
            if (this.m_allowSkip && nCombo > 0) {
                nCombo--;
            }
            // In mode A slot 27 shows the fixed m_maxCount2 width whatever the counts are. Modes B
            // and C use slot 28 for this.
            if (nSlot == 27) {
                nWidth = this.m_maxCount2;
            } else if (this.m_active) {
                // Multiplying before dividing keeps the integer result as large as possible. With
                // m_nLimitP 100, m_nCountLimit 7 and m_nLimitM 3 the width is 700 / 3 = 233. A
                // zero m_nLimitM throws ArithmeticException.
                nWidth = this.m_nLimitP * this.m_nCountLimit / this.m_nLimitM;
            } else if (this.m_alive) {
                // Only mode A has this branch. A zero m_maxPages throws ArithmeticException.
                nWidth = nCombo * this.m_nLimitP / this.m_maxPages;
            } else {
                // Example: a count of 2, m_nLimitP 90 and m_baseLevelA 3 give a width of 60.
                nWidth = nCombo * this.m_nLimitP / this.m_baseLevelA;
            }
            // The bar is the gauge width plus m_menuHeight wide and m_baseY2 high. No colour is
            // set here, so it uses whatever colour g already holds.
            g.fillRect(n10, n11, nWidth + this.m_menuHeight, this.m_baseY2);
            // アイコン
            if (x2 != 0) {
                // This is the same position the panel used, so the icon sits over the start of the
                // bar.
                n10 = this.m_anchorX + this.m_nBottomX;
                n11 = this.m_anchorY + this.m_gaugeInsetY;
            } else if (y2 != 0) {
                n10 = this.m_cursorX;
                n11 = this.m_cursorY;
            }
            // The slot that shows the fixed width also switches to the alternate icon, keeping the
            // two in step.
            if (nSlot == 27) {
                this.m_altIconSprite.render(g, n10, n11);
            } else {
                this.m_iconSprite.render(g, n10, n11);
            }
            // A full-width strip along the top edge, GameScreen2.getBarGap() high. It is drawn
            // after the icon, so it covers any part of the icon inside that strip.
            g.fillRect(0, 0, GameScreen2.getWidth(), GameScreen2.getBarGap());
            if (x2 != 0) {
                // Anchor-relative badges are offset by m_gaugeWidth and m_badgeY2, and fixed
                // badges use m_badgeX and m_badgeY. Origin slots keep 0, 0.
                n10 = this.m_anchorX + this.m_gaugeWidth;
                n11 = this.m_anchorY + this.m_badgeY2;
            } else if (y2 != 0) {
                n10 = this.m_badgeX;
                n11 = this.m_badgeY;
            }
            // Mode A's badge is m_countSprite. Modes B and C draw m_handB and m_handC here.
            this.m_countSprite.render(g, n10, n11);

        } else if (this.m_modeB) {
            int nWidth = 0;
            int nCount = this.m_countB2;
            if (this.m_allowSkip && nCount > 0) {
                nCount--;
            }
            if (nSlot == 28) {
                nWidth = this.m_maxCount2;
            } else if (this.m_active) {
                nWidth = this.m_nLimitP * this.m_nCountLimit / this.m_nLimitM;
            } else {
                // Example: a count of 1, m_nLimitP 90 and m_baseLevelB 2 give a width of 45.
                nWidth = nCount * this.m_nLimitP / this.m_baseLevelB;
            }
            g.fillRect(n10, n11, nWidth + this.m_menuHeight, this.m_baseY2);
            // アイコン
            if (x2 != 0) {
                n10 = this.m_anchorX + this.m_nBottomX;
                n11 = this.m_anchorY + this.m_gaugeInsetY;
            } else if (y2 != 0) {
                n10 = this.m_cursorX;
                n11 = this.m_cursorY;
            }
            if (nSlot == 28) {
                this.m_altIconSprite.render(g, n10, n11);
            } else {
                this.m_iconSprite.render(g, n10, n11);
            }
            g.fillRect(0, 0, GameScreen2.getWidth(), GameScreen2.getBarGap());
            if (x2 != 0) {
                n10 = this.m_anchorX + this.m_gaugeWidth;
                n11 = this.m_anchorY + this.m_badgeY2;
            } else if (y2 != 0) {
                n10 = this.m_badgeX;
                n11 = this.m_badgeY;
            }
            this.m_handB.render(g, n10, n11);
        } else if (this.m_modeC) {
            int nWidth = 0;
            int nCount = this.m_countC2;
            if (this.m_allowSkip && nCount > 0) {
                nCount--;
            }
            if (nSlot == 28) {
                nWidth = this.m_maxCount2;
            } else if (this.m_active) {
                nWidth = this.m_nLimitP * this.m_nCountLimit / this.m_nLimitM;
            } else {
                // With m_baseLevelC at 1 this is simply the count times m_nLimitP. Products past
                // Integer.MAX_VALUE wrap to negative widths.
                nWidth = nCount * this.m_nLimitP / this.m_baseLevelC;
            }
            g.fillRect(n10, n11, nWidth + this.m_menuHeight, this.m_baseY2);
            // アイコン
            if (x2 != 0) {
                n10 = this.m_anchorX + this.m_nBottomX;
                n11 = this.m_anchorY + this.m_gaugeInsetY;
            } else if (y2 != 0) {
                n10 = this.m_cursorX;
                n11 = this.m_cursorY;
            }
            if (nSlot == 28) {
                this.m_altIconSprite.render(g, n10, n11);
            } else {
                this.m_iconSprite.render(g, n10, n11);
            }
            g.fillRect(0, 0, GameScreen2.getWidth(), GameScreen2.getBarGap());
            if (x2 != 0) {
                n10 = this.m_anchorX + this.m_gaugeWidth;
                n11 = this.m_anchorY + this.m_badgeY2;
            } else if (y2 != 0) {
                n10 = this.m_badgeX;
                n11 = this.m_badgeY;
            }
            this.m_handC.render(g, n10, n11);
        }
    }

    /**
     * Only stores b in m_fastMode. Nothing else changes here.
     */
    public final void setVisible(final boolean b) {
        this.m_fastMode = b;
    }

    /**
     * Drops the four display strings. reset2 does not touch these four, so both methods are needed
     * for a full clear.
     */
    public final void clearText() {
        m_displayNum = null;

        m_displayChar = null;

        m_label = null;
        m_customText = null;
    }



    /**
     * Drops the strings, arrays, grids' animations and sprite references this class holds. Every
     * block checks for null first, so a second call changes nothing further. paint and paintSlot
     * dereference sprites nulled here, so they must not run afterwards unless those fields are set
     * again.
     */
    public final void reset2() {
        int i = 0;

        // The buffer is emptied before the reference is dropped, so any other holder of the same
        // buffer also sees it empty.
        if (this.mStringBuffer != null) {
            this.mStringBuffer.delete(0, mStringBuffer.length());
            this.mStringBuffer = null;

        }
        this.m_keys = null;
        this.m_mainMessage = null;
        this.m_subMessage = null;

        this.m_prettyPrize = null;
        this.m_okProperty = null;
        this.m_prizeLabel = null;

        this.m_prevBtnLabel = null;
        this.m_nextBtnLabel = null;
        this.m_counterLabel = null;
        this.m_counterMessage = null;
        this.m_pageLabel = null;
        this.m_emptyMessage = null;
        this.m_keyItemName = null;

        this.m_keyItemName2 = null;
        this.m_keyItemName3 = null;

        if (this.m_highPrizeLabels != null) {
            for (int j = 0; j < this.m_highPrizeLabels.length; j++) {
                m_highPrizeLabels[j] = null;
            }
            this.m_highPrizeLabels = null;
        }

        if (this.m_itemNames != null) {
            for (int j = 0; j < this.m_itemNames.length; j++) {
                this.m_itemNames[j] = null;
            }
            this.m_itemNames = null;
        }
        this.m_countersC = null;

        this.m_allowed = null;
        this.m_rolls = null;

        // In the five cell grids only each cell's animation is released and nulled. The grid
        // arrays and Cell objects stay, so later code can still index them. Null rows and null
        // cells are skipped.
        if (this.m_BorderCells != null) {
            for (int j = 0; j < this.m_BorderCells.length; j++) {
                if (this.m_BorderCells[j] != null) {
                    for (int k = 0; k < this.m_BorderCells[j].length; k++) {
                        if (this.m_BorderCells[j][k] != null && this.m_BorderCells[j][k].animation != null) {
                            this.m_BorderCells[j][k].animation.release();
                            this.m_BorderCells[j][k].animation = null;
                        }
                    }
                }
            }
        }

        if (this.m_bottomTiles != null) {
            for (int j = 0; j < this.m_bottomTiles.length; j++) {
                if (m_bottomTiles[j] != null) {
                    for (int k = 0; k < this.m_bottomTiles[j].length; k++) {
                        if (this.m_bottomTiles[j][k] != null && this.m_bottomTiles[j][k].animation != null) {
                            this.m_bottomTiles[j][k].animation.release();
                            this.m_bottomTiles[j][k].animation = null;
                        }
                    }
                }
            }
        }

        if (this.m_cellsC != null) {
            for (int j = 0; j < this.m_cellsC.length; j++) {
                if (m_cellsC[j] != null) {
                    for (int k = 0; k < this.m_cellsC[j].length; k++) {
                        if (this.m_cellsC[j][k] != null && this.m_cellsC[j][k].animation != null) {
                            this.m_cellsC[j][k].animation.release();
                            this.m_cellsC[j][k].animation = null;
                        }
                    }
                }
            }
        }

        if (this.m_cellsD != null) {
            for (int j = 0; j < this.m_cellsD.length; j++) {
                if (m_cellsD[j] != null) {
                    for (int k = 0; k < this.m_cellsD[j].length; k++) {
                        if (this.m_cellsD[j][k] != null && this.m_cellsD[j][k].animation != null) {
                            this.m_cellsD[j][k].animation.release();
                            this.m_cellsD[j][k].animation = null;
                        }
                    }
                }
            }
        }

        if (this.m_cells != null) {
            for (int j = 0; j < this.m_cells.length; j++) {
                if (m_cells[j] != null) {
                    for (int k = 0; k < this.m_cells[j].length; k++) {
                        if (this.m_cells[j][k] != null && this.m_cells[j][k].animation != null) {
                            this.m_cells[j][k].animation.release();
                            this.m_cells[j][k].animation = null;
                        }
                    }
                }
            }
        }

        this.m_edgeBits = null;
        this.m_distance = null;
        this.m_lineLengths = null;

        this.m_bonusX = null;
        this.m_bonusY = null;

        this.m_countA = null;
        this.m_countB = null;
        this.m_countC = null;

        this.m_bottomFlags = null;
        this.m_delaysA = null;
        this.m_delaysB = null;

        // From here each sprite array has its entries nulled and then the array itself. Null
        // entries are skipped.
        if (this.m_anchorSprites != null) {
            for (int j = 0; j < m_anchorSprites.length; j++) {
                if (m_anchorSprites[j] != null) {
                    m_anchorSprites[j] = null;
                }
            }
            this.m_anchorSprites = null;
        }

        if (this.m_extras != null) {
            for (int j = 0; j < m_extras.length; j++) {
                if (m_extras[j] != null) {
                    m_extras[j] = null;
                }
            }
            this.m_extras = null;
        }

        if (this.m_enemyStates != null) {
            for (int j = 0; j < m_enemyStates.length; j++) {
                if (m_enemyStates[j] != null) {
                    m_enemyStates[j] = null;
                }
            }
            this.m_enemyStates = null;
        }

        if (this.m_boardValues != null) {
            for (int j = 0; j < m_boardValues.length; j++) {
                if (m_boardValues[j] != null) {
                    m_boardValues[j] = null;
                }
            }
            this.m_boardValues = null;
        }

        if (this.m_barSprites != null) {
            for (int j = 0; j < m_barSprites.length; j++) {
                if (m_barSprites[j] != null) {
                    m_barSprites[j] = null;
                }
            }
            this.m_barSprites = null;
        }

        if (this.m_baseSprites != null) {
            for (int j = 0; j < m_baseSprites.length; j++) {
                if (m_baseSprites[j] != null) {
                    m_baseSprites[j] = null;
                }
            }
            this.m_baseSprites = null;
        }

        if (this.m_bonusLargeSprites != null) {
            for (int j = 0; j < m_bonusLargeSprites.length; j++) {
                if (m_bonusLargeSprites[j] != null) {
                    m_bonusLargeSprites[j] = null;
                }
            }
            this.m_bonusLargeSprites = null;
        }

        if (this.m_fiveSprites != null) {
            for (int j = 0; j < m_fiveSprites.length; j++) {
                if (m_fiveSprites[j] != null) {
                    m_fiveSprites[j] = null;
                }
            }
            this.m_fiveSprites = null;
        }

        if (this.m_bonusSmallSprites != null) {
            for (int j = 0; j < m_bonusSmallSprites.length; j++) {
                if (m_bonusSmallSprites[j] != null) {
                    m_bonusSmallSprites[j] = null;
                }
            }
            this.m_bonusSmallSprites = null;
        }

        if (this.m_bottomSprites != null) {
            for (int j = 0; j < m_bottomSprites.length; j++) {
                if (m_bottomSprites[j] != null) {
                    m_bottomSprites[j] = null;
                }
            }
            this.m_bottomSprites = null;
        }

        if (this.m_downLargeSprites != null) {
            for (int j = 0; j < m_downLargeSprites.length; j++) {
                if (m_downLargeSprites[j] != null) {
                    m_downLargeSprites[j] = null;
                }
            }
            this.m_downLargeSprites = null;
        }

        if (this.m_downSmallSprites != null) {
            for (int j = 0; j < m_downSmallSprites.length; j++) {
                if (m_downSmallSprites[j] != null) {
                    m_downSmallSprites[j] = null;
                }
            }
            this.m_downSmallSprites = null;
        }

        if (this.m_bulbSprites != null) {
            for (int j = 0; j < m_bulbSprites.length; j++) {
                if (m_bulbSprites[j] != null) {
                    m_bulbSprites[j] = null;
                }
            }
            this.m_bulbSprites = null;
        }

        if (this.m_bodyPieces != null) {
            for (int j = 0; j < m_bodyPieces.length; j++) {
                if (m_bodyPieces[j] != null) {
                    m_bodyPieces[j] = null;
                }
            }
            this.m_bodyPieces = null;
        }
        if (this.m_edgeSprites != null) {
            for (int j = 0; j < m_edgeSprites.length; j++) {
                if (m_edgeSprites[j] != null) {
                    m_edgeSprites[j] = null;
                }
            }
            this.m_edgeSprites = null;
        }


        if (this.m_boltSprites != null) {
            for (int i2 = 0; i2 < m_boltSprites.length; i2++) {
                if (m_boltSprites[i2] != null) {
                    m_boltSprites[i2] = null;
                }
            }
            this.m_boltSprites = null;
        }

        if (this.m_emblemSprites != null) {
            for (int i2 = 0; i2 < m_emblemSprites.length; i2++) {
                if (m_emblemSprites[i2] != null) {
                    m_emblemSprites[i2] = null;
                }
            }
            this.m_emblemSprites = null;
        }

        if (this.m_medalSprites != null) {
            for (int i2 = 0; i2 < m_medalSprites.length; i2++) {
                if (m_medalSprites[i2] != null) {
                    m_medalSprites[i2] = null;
                }
            }
            this.m_medalSprites = null;
        }

        if (this.m_elevenSprites != null) {
            for (int i2 = 0; i2 < m_elevenSprites.length; i2++) {
                if (m_elevenSprites[i2] != null) {
                    m_elevenSprites[i2] = null;
                }
            }
            this.m_elevenSprites = null;
        }

        if (this.m_colPanelsA != null) {
            for (int i2 = 0; i2 < m_colPanelsA.length; i2++) {
                if (m_colPanelsA[i2] != null) {
                    m_colPanelsA[i2] = null;
                }
            }
            this.m_colPanelsA = null;
        }

        if (this.m_colPanelsB != null) {
            for (int i2 = 0; i2 < m_colPanelsB.length; i2++) {
                if (m_colPanelsB[i2] != null) {
                    m_colPanelsB[i2] = null;
                }
            }
            this.m_colPanelsB = null;
        }

        if (this.m_normalSpritesC != null) {
            for (int i2 = 0; i2 < m_normalSpritesC.length; i2++) {
                if (m_normalSpritesC[i2] != null) {
                    m_normalSpritesC[i2] = null;
                }
            }
            this.m_normalSpritesC = null;
        }

        if (this.m_coinSprites != null) {
            for (int i2 = 0; i2 < m_coinSprites.length; i2++) {
                if (m_coinSprites[i2] != null) {
                    m_coinSprites[i2] = null;
                }
            }
            this.m_coinSprites = null;
        }

        if (this.m_keySprites != null) {
            for (int i2 = 0; i2 < m_keySprites.length; i2++) {
                if (m_keySprites[i2] != null) {
                    m_keySprites[i2] = null;
                }
            }
            this.m_keySprites = null;
        }

        if (this.m_cellSprites != null) {
            for (int i2 = 0; i2 < m_cellSprites.length; i2++) {
                if (m_cellSprites[i2] != null) {
                    m_cellSprites[i2] = null;
                }
            }
            this.m_cellSprites = null;
        }

        if (this.m_cardSprites != null) {
            for (int i2 = 0; i2 < m_cardSprites.length; i2++) {
                if (m_cardSprites[i2] != null) {
                    m_cardSprites[i2] = null;
                }
            }
            this.m_cardSprites = null;
        }

        if (this.m_altOverlaySpritesA != null) {
            for (int i2 = 0; i2 < m_altOverlaySpritesA.length; i2++) {
                if (m_altOverlaySpritesA[i2] != null) {
                    m_altOverlaySpritesA[i2] = null;
                }
            }
            this.m_altOverlaySpritesA = null;
        }

        if (this.m_altOverlaySpritesB != null) {
            for (int i2 = 0; i2 < m_altOverlaySpritesB.length; i2++) {
                if (m_altOverlaySpritesB[i2] != null) {
                    m_altOverlaySpritesB[i2] = null;
                }
            }
            this.m_altOverlaySpritesB = null;
        }

        if (this.m_altOverlaySpritesC != null) {
            for (int i2 = 0; i2 < m_altOverlaySpritesC.length; i2++) {
                if (m_altOverlaySpritesC[i2] != null) {
                    m_altOverlaySpritesC[i2] = null;
                }
            }
            this.m_altOverlaySpritesC = null;
        }

        if (this.m_eighteenSprites != null) {
            for (int i2 = 0; i2 < m_eighteenSprites.length; i2++) {
                if (m_eighteenSprites[i2] != null) {
                    m_eighteenSprites[i2] = null;
                }
            }
            this.m_eighteenSprites = null;
        }

        if (this.m_bannerTwoSprites != null) {
            for (int i2 = 0; i2 < m_bannerTwoSprites.length; i2++) {
                if (m_bannerTwoSprites[i2] != null) {
                    m_bannerTwoSprites[i2] = null;
                }
            }
            this.m_bannerTwoSprites = null;
        }

        if (this.m_crestSprites != null) {
            for (int i2 = 0; i2 < m_crestSprites.length; i2++) {
                if (m_crestSprites[i2] != null) {
                    m_crestSprites[i2] = null;
                }
            }
            this.m_crestSprites = null;
        }

        if (this.m_dialSprites != null) {
            for (int j = 0; j < m_dialSprites.length; j++) {
                if (m_dialSprites[j] != null) {
                    m_dialSprites[j] = null;
                }
            }
            this.m_dialSprites = null;
        }

        if (this.m_cursorSprite != null) {
            this.m_cursorSprite = null;
        }

        if (this.m_bannerSprite != null) {
            this.m_bannerSprite = null;
        }

        if (this.m_iconSprite2 != null) {
            this.m_iconSprite2 = null;
        }

        if (this.m_mainSprite != null) {
            this.m_mainSprite = null;
        }

        if (this.m_countSprite != null) {
            this.m_countSprite = null;
        }

        if (this.m_handB != null) {
            this.m_handB = null;
        }

        if (this.m_handC != null) {
            this.m_handC = null;
        }

        if (this.m_leftPanel != null) {
            this.m_leftPanel = null;
        }

        if (this.m_iconSprite != null) {
            this.m_iconSprite = null;
        }

        if (this.m_altIconSprite != null) {
            this.m_altIconSprite = null;
        }

        if (this.m_fontSprite != null) {
            this.m_fontSprite = null;
        }

        if (this.m_overlaySprites != null) {
            for (int j = 0; j < m_overlaySprites.length; j++) {
                if (m_overlaySprites[j] != null) {
                    m_overlaySprites[j] = null;
                }
            }
            this.m_overlaySprites = null;
        }

        if (this.m_cursorSprite2 != null) {
            this.m_cursorSprite2 = null;
        }

        if (this.m_bannerSprite2 != null) {
            this.m_bannerSprite2 = null;
        }

        if (this.m_barSprites2 != null) {
            for (int j = 0; j < m_barSprites2.length; j++) {
                if (m_barSprites2[j] != null) {
                    m_barSprites2[j] = null;
                }
            }
            this.m_barSprites2 = null;
        }

        if (this.m_buttonSprites != null) {
            for (int j = 0; j < m_buttonSprites.length; j++) {
                if (m_buttonSprites[j] != null) {
                    m_buttonSprites[j] = null;
                }
            }
            this.m_buttonSprites = null;
        }

        // This is the only sprite array whose entries get release() before being nulled. The other
        // arrays here only drop their references.
        if (this.m_frames2 != null) {
            for (int j = 0; j < m_frames2.length; j++) {
                if (m_frames2[j] != null) {
                    m_frames2[j].release();
                    m_frames2[j] = null;
                }
            }
            this.m_frames2 = null;
        }

        if (this.m_headerSprite != null) {
            this.m_headerSprite = null;
        }

        if (this.m_blankCell != null) {
            this.m_blankCell = null;
        }

        if (this.m_hudThird != null) {
            this.m_hudThird = null;
        }

        if (this.m_hudFourth != null) {
            this.m_hudFourth = null;
        }


        if (this.m_buttons != null) {
            // Reuses i declared at the top of the method. Its value after the loop is not read.
            for (i = 0; i < m_buttons.length; i++) {
                if (m_buttons[i] != null) {
                    m_buttons[i] = null;
                }
            }
            this.m_buttons = null;
        }

        if (this.m_activeSlot != null) {
            this.m_activeSlot = null;
        }

    }
}
