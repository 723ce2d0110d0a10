/*
 * Holds one lineup player's values as public strings, set once by the constructor; nothing in the
 * class checks them.
 */
package zalvirex.api;

/**
 * One player of the next game's lineup, as LineupBox shows it. All values are strings from the
 * lineup reply; avg must be a number when the box shows the average.
 */
public class PlayerInfo {
    public String id, name, info, avg, photo, photoEnabled;

    public PlayerInfo(String id, String name, String info, String avg, String photo, String photoEnabled) {
        this.id = id;
        this.name = name;
        this.info = info;
        this.avg = avg;
        this.photo = photo;
        this.photoEnabled = photoEnabled;
    }
}
