package unnamed;

/**
 * Descriptor of one slot (table) of the record store
 */
public final class Session
{
    /** id of the slot's first record in the store */
    public short recordId;
    /** bytes a record may hold */
    public int size;
    /** bytes of the buffer a record is read into */
    public int capacity;
    /** table name, null for slots without one */
    public String name;

    Session(short recordId, int size, int capacity, String name)
    {
        this.recordId = recordId;
        this.size = size;
        this.capacity = capacity;
        this.name = name;
    }
}
