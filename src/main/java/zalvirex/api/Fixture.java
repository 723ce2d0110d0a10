/*
 * Plain holder for one fixtures row, filled from the reply's JSON strings in
 * FixturesFragment.read; all fields are public and can be changed.
 */
package zalvirex.api;

/**
 * One game of the fixtures list. dateText is "DATE|TYPE" (DATE may be "{nil}"), home is "1" when
 * the team plays at home, score is "vs" for a game not yet played, result is "w", "d" or "l".
 */
public class Fixture {
    public String dateText, score, home, homeTeam, awayTeam, note, result;

    /**
     * The parameter order differs from the field order, and the call in FixturesFragment.read must
     * follow this order.
     */
    public Fixture(String dateText, String home, String homeTeam, String awayTeam, String score, String result, String note) {
        this.dateText = dateText;
        this.home = home;
        this.homeTeam = homeTeam;
        this.awayTeam = awayTeam;
        this.score = score;
        this.result = result;
        this.note = note;
    }
}
