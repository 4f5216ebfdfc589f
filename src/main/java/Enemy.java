import javax.microedition.lcdui.Graphics;

// A monster. Its kind's figures are one 28-byte record of /p.dat, kept in GameEngine.monsterRecords:
// [0] sheet, [1-2] HP, [3-4] HP a level, [5-6] attack, [7] attack a level, [8-9] defence,
// [10] defence a level, [11-12] block chance per mille, [13-14] experience, [15] experience a level,
// [16] step size, [17] radius, [18] sight in tiles, [19] reach, [20] pause between blows,
// [21] spell (0 none, 1 bolt, 2 line, 3 launch, 4 arc), [22] spell sheet, [23] spell animation.
public final class Enemy extends ActorBase
{
    public int sleepTimer;
    public int kindIndex;
    private int level;
    private int hp;
    private int cooldown;
    private int lastDamage;

    public Enemy(boolean isNew)
    {
        direction = -1;
        frame = 1;
    }

    private int record(int index)
    {
        // kindIndex picks a triple in spawnKinds: level, record number, drop event. Example:
        // record 3, index 17 reads byte 3 * 28 + 17 = 101.
        return GameEngine.monsterRecords[(GameEngine.spawnKinds[kindIndex * 3 + 1] & 0xFF) * 28 + index];
    }

    private int recordShort(int index)
    {
        return GameUtil.readShortAt(GameEngine.monsterRecords, (GameEngine.spawnKinds[kindIndex * 3 + 1] & 0xFF) * 28 + index);
    }

    public void resetState(int spawnKind, int frame)
    {
        kindIndex = spawnKind;
        super.resetState(record(0), frame);
        // Sets the level, reloads the kind's figures and fills HP.
        setParam(0, GameEngine.spawnKinds[spawnKind * 3]);
        action = 0;
    }

    public int queryValue(int key)
    {
        switch (key)
        {
        case 0:
            return level;
        case 1:
            return hp;
        case 2:
            // Base plus per-level gain times level. Example: base 20, gain 3, level 4 gives 32.
            return recordShort(5) + record(7) * level;
        case 3:
            return recordShort(8) + record(10) * level;
        case 4:
            return recordShort(11);
        case 9:
            return recordShort(1) + recordShort(3) * level;
        default:
            return 0;
        }
    }

    public void setParam(int key, int value)
    {
        if (key == 1)
        {
            hp = value;
            return;
        }
        // Any key but 1 sets the level.
        level = value;
        kind = record(0);
        moveBudget = record(16);
        radius = record(17);
        hp = queryValue(9);
    }

    // The hero's spell scroll puts it to sleep for a while; asleep it shows sheet 104, which the orb passes by
    public void sleep()
    {
        action = 15;
        kind = 104;
        sleepTimer = 100;
        direction = -1;
    }

    public void onHit(int delta)
    {
        // Dying (4) and dead (5) monsters take no more hits.
        if (hp <= 0 || action == 4 || action == 5)
        {
            return;
        }
        // delta is negative for damage; the number shown is its size.
        lastDamage = -delta;
        hp = Math.max(0, hp + delta);
        kind = record(0);
        animationDone = false;
        timer = 0;
        direction = -1;
        if (hp == 0)
        {
            action = 4;
            setAnimation(6);
            GameEngine.hero.gainExp(recordShort(13) + record(15) * level);
            // A drop event below 0 means none. The event runs only when randomInRange(0, 2) gives
            // 0.
            if (GameEngine.spawnKinds[kindIndex * 3 + 2] >= 0 && GameUtil.randomInRange(0, 2) == 0)
            {
                GameEngine.runEvent(GameEngine.spawnKinds[kindIndex * 3 + 2]);
            }
            return;
        }
        // Actions 21 and 22 keep going and take the hero's last direction.
        if (action == 21 || action == 22)
        {
            direction = GameEngine.hero.lastDirection;
        }
        else
        {
            action = 2;
        }
        setAnimation(5);
    }

    public boolean move()
    {
        if (action == 7)
        {
            action = 0;
        }
        else if (action == 20)
        {
            action = 0;
            // Action 20 refills HP on the next move.
            hp = queryValue(9);
        }
        return super.move();
    }

    public void step(boolean moved)
    {
        super.step(moved);
        PlayerUnit hero = GameEngine.hero;
        if (cooldown > 0)
        {
            cooldown--;
        }
        switch (action)
        {
        case 0:
            int dx = hero.posX - posX;
            int dy = hero.posY - posY;
            // Sight in tiles times 16 pixels, compared squared. Example: 5 tiles gives 80, so
            // 6400.
            int sight = record(18) * 16;
            direction = -1;
            if (hero.queryValue(1) <= 0 || dx * dx + dy * dy > sight * sight)
            {
                return;
            }
            int reach = record(19) + radius + hero.radius;
            if (dx * dx + dy * dy <= reach * reach)
            {
                // Horizontal wins when |dx| > |dy|: 0 hero to the left, 2 to the right, 3 above, 1
                // below.
                lastDirection = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 0 : 2) : (dy < 0 ? 3 : 1);
                if (cooldown == 0)
                {
                    action = 1;
                    animationDone = false;
                    setAnimation(4);
                }
                return;
            }
            if (cooldown == 0 && record(21) != 0)
            {
                castSpell(hero);
                // After a spell the pause is three times the pause between blows.
                cooldown = record(20) * 3;
                return;
            }
            setDirection(Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 0 : 2) : (dy < 0 ? 3 : 1));
            return;
        case 1:
            if (animationDone)
            {
                // 4 pixels of slack when the swing ends.
                int reachNow = record(19) + radius + hero.radius + 4;
                if (GameUtil.distanceSquared(posX, posY, hero.posX, hero.posY) <= reachNow * reachNow)
                {
                    // Attack minus half the hero's defence, at least 1. Example: 32 against 20
                    // gives 22.
                    hero.onHit(-Math.max(1, queryValue(2) - hero.queryValue(3) / 2));
                }
                action = 0;
                cooldown = record(20);
            }
            return;
        case 2:
        case 21:
        case 22:
            if (animationDone)
            {
                action = 0;
                direction = -1;
                setAnimation(lastDirection);
            }
            return;
        case 4:
            if (animationDone)
            {
                // 5 is dead; dead and sleeping actors do not block others.
                action = 5;
            }
            return;
        case 15:
            if (--sleepTimer <= 0)
            {
                action = 0;
                kind = record(0);
            }
            return;
        }
    }

    private void castSpell(PlayerUnit hero)
    {
        int sheet = record(22);
        int animation = record(23);
        int damage = Math.max(1, queryValue(2) - hero.queryValue(3) / 2);
        switch (record(21))
        {
        case 1:
            Spell.fireBolt(sheet, animation, damage, hero.posX, hero.posY);
            break;
        case 2:
            Spell.fireLine(sheet, animation, damage, posX, posY, hero.posX, hero.posY, 12);
            break;
        case 3:
            Spell.launch(sheet, animation, damage, posX, posY);
            break;
        default:
            Spell.fireArc(sheet, animation, damage, posX, posY, hero.posX, hero.posY);
            break;
        }
    }

    protected void onStep(int dir)
    {
        if (action == 0)
        {
            setAnimation(dir);
        }
    }

    protected void onIdle()
    {
    }

    protected void onBlocked(int dir)
    {
        onStep(dir);
    }

    protected int tryMoveBy(int distance, int dir)
    {
        for (int i = 0; i < GameEngine.objectCount && distance > 0; i++)
        {
            ActorBase other = GameEngine.objects[i];
            if (other != this && other.action != 5 && other.action != 15)
            {
                distance = findFreeStep(distance, dir, other.posX, other.posY, other.radius);
            }
        }
        return distance;
    }

    public void paint(Graphics g, int cameraX, int cameraY)
    {
        super.paint(g, cameraX, cameraY);
        if ((action == 2 || action == 21 || action == 22 || action == 4) && GameEngine.damageDigits != null)
        {
            GameEngine.drawDigits(g, lastDamage, posX - cameraX, posY - cameraY - 45 - timer, 11, 11, GameEngine.damageDigits, 1, 17);
        }
    }

    public int writeState(byte[] buffer, int offset)
    {
        buffer[offset++] = 2;
        int pos = super.writeState(buffer, offset);
        buffer[pos++] = (byte) kindIndex;
        buffer[pos++] = (byte) level;
        // HP and sleepTimer take two bytes, high first. kindIndex and level take one byte each and
        // read back signed, so they must stay below 128.
        buffer[pos++] = (byte) (hp >> 8);
        buffer[pos++] = (byte) hp;
        buffer[pos++] = (byte) (sleepTimer >> 8);
        buffer[pos++] = (byte) sleepTimer;
        return pos;
    }

    public int readState(byte[] buffer, int offset)
    {
        int pos = super.readState(buffer, offset);
        kindIndex = buffer[pos++];
        level = buffer[pos++];
        hp = GameUtil.readShortAt(buffer, pos);
        sleepTimer = GameUtil.readShortAt(buffer, pos + 2) & 0xFFFF;
        return pos + 4;
    }

    public int getDataSize()
    {
        // 7 is the type tag plus six bytes.
        return 7 + super.getDataSize();
    }
}
