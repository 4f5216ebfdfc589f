// A character, a chest or a trigger area of a stage; it acts only through its event script.
public final class Signpost extends ActorBase
{
    public byte[] triggers;

    public Signpost(boolean isNew)
    {
        // The isNew argument is not used. The direction starts at -1.
        direction = -1;
    }

    public int getPriority()
    {
        return 3;
    }

    public void onHit(int value)
    {
    }

    // Once its script has ended, a chest gives what its triggers name
    public void step(boolean moved)
    {
        super.step(moved);
        // The triggers are cleared after they run, so each runs once; a null written by writeState
        // keeps them from running again after a load.
        if (scriptPos < 0 && triggers != null)
        {
            for (int i = 0; i < triggers.length; i++)
            {
                GameEngine.runEvent(triggers[i]);
            }
            triggers = null;
        }
    }

    protected void onStep(int dir)
    {
        // Walking frames are 4 + direction; onIdle turns frames 4..7 back into the standing frame
        // for the last direction.
        setAnimation(4 + dir);
    }

    protected void onIdle()
    {
        if (frame >= 4 && frame < 8)
        {
            setAnimation(lastDirection);
        }
    }

    protected void onBlocked(int dir)
    {
        onIdle();
    }

    protected int tryMoveBy(int distance, int dir)
    {
        ActorBase hero = GameEngine.hero;
        // A free step is measured against the hero's position and radius.
        return findFreeStep(distance, dir, hero.posX, hero.posY, hero.radius);
    }

    public int writeState(byte[] buffer, int offset)
    {
        // Type byte 3 comes before the base state; readState does not read this tag.
        buffer[offset++] = 3;
        int pos = super.writeState(buffer, offset);
        int count = triggers == null ? -1 : triggers.length;
        // A count of -1 marks null triggers, so null and empty stay distinct. The 2 in getDataSize
        // counts the tag byte and this count byte.
        buffer[pos++] = (byte) count;
        for (int i = 0; i < count; i++)
        {
            buffer[pos++] = triggers[i];
        }
        return pos;
    }

    public int readState(byte[] buffer, int offset)
    {
        int pos = super.readState(buffer, offset);
        int count = buffer[pos++];
        triggers = count < 0 ? null : new byte[count];
        for (int i = 0; i < count; i++)
        {
            triggers[i] = buffer[pos++];
        }
        return pos;
    }

    public int getDataSize()
    {
        return 2 + super.getDataSize() + (triggers == null ? 0 : triggers.length);
    }
}
