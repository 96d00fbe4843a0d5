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
    short expReward;
    short goldReward;
    boolean boss;
    /**
     * The special's skill, the frames the running action has played, and whether the running
     * attack has dealt its blow.
     */
    byte skill;
    byte actionTicks;
    boolean struck;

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

    /**
     * A fighter from its species' table values: side 0 the party, 1 the enemies. The defense
     * column gives half its value as the critical chance and the speed half as the dodge chance,
     * both in percent; exp and gold are what beating it pays.
     */
    final void setup(byte side, byte species, int slot, short icon, short hp, short mp, short attack, short defense,
            short speed, short exp, short gold, byte boss, short magic, short critBase) {
        this.side = side;
        this.id = species;
        this.slot = (byte) slot;
        this.level = 1;
        this.lifeState = 1;
        this.statusFlags = 0;
        this.maxHp[0] = this.maxHp[1] = this.hp[0] = this.hp[1] = hp;
        this.maxMp[0] = this.maxMp[1] = this.mp[0] = this.mp[1] = mp;
        this.attack[0] = this.attack[1] = attack;
        this.magicAttack[0] = this.magicAttack[1] = magic;
        this.critical[0] = this.critical[1] = (short) (critBase / 2);
        this.defense[0] = this.defense[1] = defense;
        this.dodge[0] = this.dodge[1] = (short) (speed / 2);
        this.speed = speed;
        this.expReward = exp;
        this.goldReward = gold;
        this.boss = boss != 0;
        recalc((byte) 0, (byte) 0, (byte) 0);
        look();
        setVisible(1);
        setAnim((byte) 0, (byte) 0, (byte) 0, 0);
    }

    /**
     * Takes the species' sheet and the shared poses and animations.
     */
    final void look() {
        BattleScene scene = this.canvas.battleScene;
        setData((byte) 0, this.side, 0, scene.roleImages == null ? null : scene.roleImages[this.id], null, null,
                scene.shadowRects, scene.roleFrames, scene.roleAnims, null, null);
    }

    /**
     * Starts action state (0 stand, 1 walk, 2 attack, 3 hurt, 4 down, 5 special) at that frame
     * and tick; param is the special's skill. An effect plays its kind's sequence instead.
     */
    final void setAnim(byte state, byte frame, byte tick, int param) {
        this.animState = state;
        this.animGroup = this.frameEntries == this.canvas.battleScene.popFrames ? this.kind : state;
        this.animFrame = frame;
        this.animTick = tick;
        this.finished = false;
        this.actionTicks = 0;
        this.struck = false;
        this.skill = (byte) param;
    }

    /**
     * Once a frame: the wait after an action runs down, the action counts its frames, and an
     * attack, a hurt or a special goes back to standing once its animation has played; an effect
     * follows its kind.
     */
    final void step() {
        if (this.delay > 0) {
            this.delay--;
        }
        if (this.actionTicks < 100) {
            this.actionTicks++;
        }
        if (this.frameEntries == this.canvas.battleScene.popFrames) {
            if (this.animGroup != this.kind) {
                setAnim((byte) 0, (byte) 0, (byte) 0, 0);
            }
        } else if (this.finished && (this.animState == 2 || this.animState == 3 || this.animState == 5)) {
            setAnim((byte) 0, (byte) 0, (byte) 0, 0);
        }
    }

    /**
     * The battle values from the base ones, with these buffs to attack, defense and dodge.
     */
    final void recalc(byte attackBuff, byte defenseBuff, byte dodgeBuff) {
        this.attackNow[0] = (short) (this.attack[0] + attackBuff);
        this.magicAttackNow[0] = this.magicAttack[0];
        this.criticalNow[0] = this.critical[0];
        this.defenseNow[0] = (short) (this.defense[0] + defenseBuff);
        this.dodgeNow[0] = (short) (this.dodge[0] + dodgeBuff);
    }

    /**
     * Takes over the other's level, state and values.
     */
    final void copyStatus(Actor other) {
        this.id = other.id;
        this.level = other.level;
        this.lifeState = other.lifeState;
        this.statusFlags = other.statusFlags;
        short[][] mine = stats();
        short[][] theirs = other.stats();
        for (int i = 0; i < mine.length; i++) {
            System.arraycopy(theirs[i], 0, mine[i], 0, 2);
        }
    }

    private short[][] stats() {
        return new short[][]{this.hp, this.maxHp, this.mp, this.maxMp, this.attack, this.magicAttack, this.critical,
                this.defense, this.dodge, this.attackNow, this.magicAttackNow, this.criticalNow, this.defenseNow,
                this.dodgeNow, this.poisonTurns};
    }

    /**
     * Floats the text up from above the actor.
     */
    final void showPopup(String text, int color) {
        Effect popup = new Effect(this.canvas);
        popup.label = text;
        popup.configure((byte) 15, (byte) 0, (byte) -2, this.posX, this.posY - 40);
        this.canvas.battleScene.popups.addElement(popup);
    }
}
