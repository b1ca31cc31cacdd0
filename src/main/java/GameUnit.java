import java.util.Vector;

// Declaration only: the members the game calls, until the units are written.
public final class GameUnit {
    static GameUnit player;
    static GameUnit companion;
    static int[] stats = new int[5];
    static boolean itemCollected;
    static int collectedItems;
    static int bonusPoints;
    static int cameraX;
    static int cameraY;
    static int scrollDX;
    static int scrollDY;
    static Vector dialogUnits;
    static Vector enemyList;
    static Vector itemList;
    static Vector bulletList;
    static Vector effectList;
    static Vector triggerList;
    static Vector tileCache;
    static Vector spawnList;
    static Vector pathCache;
    static int enemyCount;
    static int spawnCount;
    static int loadedCount;

    int defId;
    int state;
    int x;
    int y;
    int[] bounds = new int[4];
    short[] params;
    int health;
    int checkLow;
    int checkHigh;

    static void initUnits() { }
    static void resetWorld(boolean full) { }
    static void unloadAll() { }
    static void updateAll() { }
    static void drawWorld() { }
    static void drawEffects(int kind) { }
    static void focusCamera(GameUnit unit, boolean snap) { }
    static short[] findDef(int id) { return null; }
    static GameUnit findUnit(int id, boolean create) { return null; }
    static GameUnit spawnCompanion() { return null; }
    static int getSpriteIndex(short[] def) { return 0; }
    static long spriteMask(int index) { return 0L; }
    boolean hasFlag(int flag) { return false; }
    void setPosition(int x, int y) { }
    void stopMovement() { }
    void setAction(int action, int param) { }
    void activate() { }
}
