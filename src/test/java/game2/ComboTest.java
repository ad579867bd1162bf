package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComboTest {

    /** The icons come from IconCache, which holds nothing before the mini-game loads. */
    private static Combo newCombo() {
        Combo combo = new Combo();
        combo.label = new Animation2();
        return combo;
    }

    @Test
    public void chainGrowsToThreeAndItsEndTurnsTheScoreIntoTheBonus() {
        Combo combo = newCombo();
        assertTrue(combo.startCombo(0, 0));
        assertEquals(6000, combo.cooldown);
        assertEquals(1, combo.streak);

        combo.cooldown = 100;
        for (int i = 0; i < 3; i++) {
            assertFalse(combo.startCombo(1, 0));
        }
        assertEquals(6000, combo.cooldown);
        assertEquals(3, combo.streak);
        assertEquals(3, combo.multiplier);
        assertEquals(3, combo.bestChain);

        // RhythmGame adds each landing's points to baseScore while the chain runs.
        combo.baseScore = 7;
        combo.finishCombo();
        assertEquals(21, combo.bonus);
        assertEquals(0, combo.streak);
        assertEquals(0, combo.cooldown);
        // The bonus waits until RhythmGame takes it; a second end does not replace it.
        combo.baseScore = 100;
        combo.finishCombo();
        assertEquals(21, combo.bonus);

        // A new chain starts from nothing.
        assertTrue(combo.startCombo(0, 0));
        assertEquals(0, combo.baseScore);
        assertEquals(1, combo.multiplier);
    }

    @Test
    public void timeAttackIgnoresTheChainAndTheFinaleStartsNoTimer() {
        Combo combo = newCombo();
        assertFalse(combo.startCombo(2, 0));
        assertEquals(0, combo.streak);
        assertEquals(0, combo.cooldown);

        // In the finale (state 1) the chain restarts on every hit without a running timer.
        assertTrue(combo.startCombo(0, 1));
        assertEquals(0, combo.cooldown);
        assertTrue(combo.startCombo(0, 1));
        assertEquals(1, combo.streak);
    }
}
