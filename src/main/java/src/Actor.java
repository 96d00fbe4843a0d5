package src;

/**
 * A hero record or a battle fighter. The stat arrays hold the value in [0]; equipment adds to
 * both [0] and [1] of the base arrays, and on the current arrays (the ...Now ones) [1] is a buff
 * timer. The attributes are 生命, 法力, 物攻 (attack), 法攻 (magicAttack), 暴击 (critical), 防御
 * (defense) and 闪避 (dodge).
 */
final class Actor extends AnimatedSprite {

    byte id;
    byte slot;
    byte side;
    byte level;
    /**
     * 0 once the actor is down.
     */
    byte lifeState;
    byte actionState;
    byte animState;
    int statusFlags;
    short moveSpeed;
    short[] hp = new short[2];
    short[] maxHp = new short[2];
    short[] mp = new short[2];
    short[] maxMp = new short[2];
    short[] attack = new short[2];
    short[] magicAttack = new short[2];
    short[] critical = new short[2];
    short[] defense = new short[2];
    short[] dodge = new short[2];
    short[] attackNow = new short[2];
    short[] magicAttackNow = new short[2];
    short[] criticalNow = new short[2];
    short[] defenseNow = new short[2];
    short[] dodgeNow = new short[2];
    short[] poisonTurns = new short[2];
    short baseHp;
    short baseAtk;
    short baseDef;
    byte rank;
    short[][] growth;
    byte[][] ranks;

    Actor(GameCanvas canvas) {
        super(canvas);
    }

    final void setId(byte id) {
        this.id = id;
    }

    final boolean isDead() {
        return this.lifeState == 0;
    }

    final void setLifeState(int state) {
        this.lifeState = (byte) state;
    }

    final void addHp(int amount) {
        this.hp[0] = (short) Math.min(this.hp[0] + amount, this.maxHp[0]);
    }

    final void addMp(int amount) {
        this.mp[0] = (short) Math.min(this.mp[0] + amount, this.maxMp[0]);
    }

    final void setup(byte side, byte species, int slot, short icon, short hp, short mp, short attack, short defense,
            short speed, short exp, short gold, byte boss, short stat3, short stat4) {
    }

    final void setAnim(byte group, byte frame, byte tick, int mode) {
    }

    final void step() {
    }

    final void recalc(byte a, byte b, byte c) {
    }

    final void copyStatus(Actor fighter) {
    }

    final void showPopup(String text, int color) {
    }
}
