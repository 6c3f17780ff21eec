/*
 * Drives battles end to end through the Game harness: server lines go in with serverSends, keys
 * with key, and the commands sent back are read with received. The battle helper enters a battle
 * from the world, adds a hero (id 101) and a wolf (id 201), and waits until the action menu is
 * ready.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class BattleTest {
    /**
     * The digit key pressed wherever these tests confirm a choice.
     */
    static final int FIRE = '5';

    static BattleMenu battle(String... extra) throws Exception {
        Game.start();
        Game.serverSends("<r>combat 101");
        Game.waitFor(() -> AppContext.screen instanceof BattleMenu);
        Game.serverSends("<r>person 0 1  Hero,540,101,100,100,0,5,15");
        Game.serverSends("<r>person 1 0  Wolf,530,201,100,0,0,16,15");
        for (String line : extra) Game.serverSends(line);
        Game.serverSends("<r>fight");
        BattleMenu battle = (BattleMenu) AppContext.screen;
        // Waits for menuIndex 0 after the fight line, so the helper returns only once the player
        // can choose an action.
        Game.waitFor(() -> battle.menuIndex == 0);
        return battle;
    }

    static Fighter fighter(BattleMenu battle, int i) {
        return (Fighter) battle.fighters.elementAt(i);
    }

    @Test
    public void battleFromTheWorldAndBack() throws Exception {
        // The extra lines give the player a pet and an item menu whose single entry has command 5
        // and the prefix "item ".
        BattleMenu battle = battle("<r>ownpet301", "<r>item <menu(x:item )>物品|[5]药水");
        assertEquals(101, battle.ownId);
        assertNotNull(battle.background);
        Game.key(FIRE);
        Game.key(FIRE);
        // The first pair of presses sends an attack on the wolf; the second pair sends the pet's
        // turn, "peta 201".
        assertEquals("attack 201", Game.received());
        Game.key(FIRE);
        Game.key(FIRE);
        assertEquals("peta 201", Game.received());
        // After the act line the wolf's hp reads 70, and act9 makes the client send a line
        // starting with "eft ".
        Game.serverSends("<r>act0 0,201,-30|1,,,,70");
        Game.serverSends("<r>act9 2");
        assertTrue(Game.received().startsWith("eft "));
        assertEquals(70, fighter(battle, 1).hp);
        Game.waitFor(() -> battle.menuIndex == 0);
        Game.key('6');
        Game.key('6');
        Game.key(FIRE);
        Game.waitFor(() -> Game.top() instanceof Menu);
        // Key '1' picks the menu entry, which is sent as its prefix followed by its command.
        Game.key('1');
        assertEquals("item 5", Game.received());
        Game.key('9');
        assertEquals("f9", Game.received());
        Game.key('9');
        Game.received();
        Game.serverSends("<r>fight");
        Game.waitFor(() -> battle.menuIndex == 0);
        Game.key('4');
        Game.key(FIRE);
        assertEquals("escape", Game.received());
        // endfight and then walk must bring the world screen back as AppContext.screen.
        Game.serverSends("<r>endfight");
        Game.serverSends("<r>walk");
        Game.waitFor(() -> AppContext.screen instanceof MenuState);
    }

    @Test
    public void everyActTypePlaysToItsEnd() throws Exception {
        BattleMenu battle = battle();
        Fighter wolf = fighter(battle, 1);
        // One line of each act type is queued in one go; the test checks only the state after all
        // of them have played out.
        String[] acts = {"act1 0,101,201", "act0 1,201,-5,吼|1,图标,,95", "act3 2,201,101,bite\u0015x$53_00AA$53_01AA",
                "act2 3,101,bite,-7,,,93", "act4 4,201", "act5 5,201", "act6 6,101", "act7 7,胜利,3",
                "act8 8,<smg>战斗中", "acte 9,201,20,嗷呜,n", "acth 10,201,53", "actq 11,5", "acts 12,命中,5,5",
                "actb 13,bite,5,5,101", "acta 14,bite,60,101", "actc 15", "actx 16,201,8,15,3,r",
                "actr 20,,4", "acty 25,201,中毒,m,60", "actz 26,201,正常", "act9 28"};
        for (String act : acts) Game.serverSends("<r>" + act);
        assertTrue(Game.received().startsWith("eft bite,"));
        // pendingActions is empty only once every queued act has finished.
        Game.waitFor(() -> battle.pendingActions.isEmpty());
        assertEquals(60, wolf.hp);
        assertEquals(wolf.homeX, wolf.x);
        assertEquals("53", wolf.charmId);
        assertEquals(5, AppContext.quakeDuration);
        assertNotNull(wolf.bubbleLines);
    }

    @Test
    public void combatInsideABattleStartsOneNewBattle() throws Exception {
        BattleMenu battle = battle();
        Game.serverSends("<r>combat 102");
        Game.waitFor(() -> AppContext.screen != battle);
        Object next = AppContext.screen;
        // The pause checks that the second combat line starts exactly one battle and that no later
        // screen replaces it.
        Thread.sleep(300);
        assertSame(next, AppContext.screen);
        assertEquals(102, ((BattleMenu) next).ownId);
    }

    @Test
    public void fightersAfterOneWithoutSpriteAreStillDrawn() throws Exception {
        BattleMenu battle = battle();
        // Inserts the wolf object again at index 0, so the same Fighter sits at 0 and 2 and the
        // hero moves to index 1; setting the spriteId at index 0 changes both wolf entries.
        battle.fighters.insertElementAt(battle.fighters.elementAt(1), 0);
        fighter(battle, 0).spriteId = "no such sprite";
        Fighter hero = fighter(battle, 1);
        // Samples the point where the offsets of Sprite.drawFighter centre the hero, checking that
        // the hero was still painted after a fighter without a sprite.
        assertEquals(0x5064a0, Game.paintedPixel(battle, hero.x + 8, hero.y - hero.height / 2));
    }
}
