/*
 * Plain model for one standings row: the string cells and detail values that StandingsAdapter
 * shows, its viewType, and the expanded flag the adapter toggles.
 */
package zalvirex.api;

public class StandingsRow {
    /**
     * The adapter treats 0 as collapsed and anything else as expanded, and writes only 0 and 1.
     */
    public int expanded = 0;
    public String column1, column2, column3, column4, column5, highlighted = "no",
            note = "", goalsFor, goalsAgainst, wins, draws, losses, trend;
    public int goalDifference;
    int viewType = 1;

    public StandingsRow() {

    }

    /**
     * The arguments do not follow column order: c5 comes second and c1 seventh.
     */
    public StandingsRow(int viewtype, String c5, String c2, String c3,
                                String c4, String trend, String c1, String goalsFor,
                                String goalsAgainst, String wins, String draws, String losses, String highlight, String note) {
        this.column1 = c1;
        this.column2 = c2;
        this.column3 = c3;
        this.column4 = c4;
        this.column5 = c5;
        this.trend = trend;

        this.goalsFor = goalsFor;
        this.goalsAgainst = goalsAgainst;
        this.wins = wins;
        this.draws = draws;
        this.losses = losses;
        this.highlighted = highlight;

        // Empty goal counts become "0" before parsing, so "12" and "" give a difference of 12. A
        // null or non-numeric count throws.
        if(this.goalsFor.equals("")) {
            this.goalsFor = "0";
        }

        if(this.goalsAgainst.equals("")) {
            this.goalsAgainst = "0";
        }

        this.goalDifference = Integer.parseInt(this.goalsFor) - Integer.parseInt(this.goalsAgainst);

        this.viewType = viewtype;
        this.note = note;
    }



}
