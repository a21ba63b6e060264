/*
 * Turns the game host's stats answer into plain objects for the stats panels. GameStats.load()
 * finds the object under the "game_stats" key, builds a TeamStats for each side and a Scores list
 * of scoring plays. Each TeamStats reads quarter scores and team totals, then fills nine row lists
 * through the shared Entries loader, whose subclasses only supply create() for their row type.
 * Missing numbers read as 0 and missing lists as empty; the team objects, the scores list before a
 * valid load, and text fields can be null.
 */
package com.cynetor.stadium.data;

import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Box score and player statistics of the current game, read from the game host's "game_stats"
 * answer: {"game_stats":{"home":{team stats}, "visiting":{team stats}, "scores":[score...]}}.
 */
public class GameStats {
	//
	// instance data
	//
	protected TeamStats m_HomeTeamStats = null;
	/**
	 * All three stay null until load() meets an answer with a "game_stats" object; a later answer
	 * without that object leaves the previous values in place.
	 */
	protected TeamStats m_VisitingTeamStats = null;
	protected Scores m_Scores = null;

	//
	// static methods
	//
	public static String getName() {
		// The same string is the feed name given to Game.makeUrl and the top-level key that load()
		// reads.
		return "game_stats";
	}
	public static String getUrl() {
		return Game.makeUrl(getName());
	}

	//
	// lifetime
	//
	public GameStats(JSONObject data) {
		// Built straight from an answer; load() can be called again with a newer one to refresh in
		// place.
		load(data);
	}

	//
	// properties
	//
	public TeamStats getHomeTeamStats() {
		// Null when the answer has no "home" object, and likewise for the visiting side.
		return m_HomeTeamStats;
	}
	public TeamStats getVisitingTeamStats() {
		return m_VisitingTeamStats;
	}
	public Scores getScores() {
		// Null until a valid answer has loaded; after that it is never null, and is empty when the
		// answer has no scores.
		return m_Scores;
	}

	//
	// methods
	//
	public void load(JSONObject data) {
		// The answer carries its content under its one top-level key, as the other game feeds do.
		JSONObject stats = (data != null) ? data.optJSONObject(getName()) : null;
		if (stats != null) {
			// Each side is rebuilt from scratch, so a side missing from a newer answer becomes
			// null rather than keeping its old stats.
			JSONObject team = stats.optJSONObject("home");
			// The flag tells TeamStats which side it is: true for "home", false for "visiting".
			m_HomeTeamStats = (team != null) ? new TeamStats(team, true) : null;
			team = stats.optJSONObject("visiting");
			m_VisitingTeamStats = (team != null) ? new TeamStats(team, false) : null;
			// Always builds a list, empty when "scores" is absent, since Scores.load treats a null
			// array as length 0.
			m_Scores = new Scores(stats.optJSONArray("scores"));
		}
	}

	//
	// Scores: the scoring plays of the game, ordered by quarter
	//
	public static class Scores extends ArrayList<Score> {
		private static final long serialVersionUID = 1L;

		/**
		 * An empty list, to be filled later through load().
		 */
		public Scores() {
		}
		public Scores(JSONArray array) {
			load(array);
		}

		/**
		 * The stats panel starts a new quarter heading whenever the quarter changes, so the plays
		 * are sorted by quarter. The sort is stable: plays of one quarter keep the feed's order.
		 */
		public void load(JSONArray array) {
			// Cleared first, so a reload replaces the plays instead of appending to them.
			clear();
			int length = (array != null) ? array.length() : 0;
			for (int i = 0; i < length; i++) {
				// optJSONObject gives null for an item that is not an object, and such items are
				// skipped.
				JSONObject object = array.optJSONObject(i);
				if (object != null) {
					add(new Score(object));
				}
			}
			// Example: plays with quarters 2, 1, 2, 3 in feed order end as 1, 2, 2, 3, the two
			// quarter-2 plays in their feed order. A play without a quarter reads 0 and sorts
			// first.
			Collections.sort(this, new Comparator<Score>() {
				@Override
				public int compare(Score s1, Score s2) {
					return Integer.compare(s1.getQuarter(), s2.getQuarter());
				}
			});
		}
	}

	public static class Score {
		/**
		 * Each field is copied once from the play's object; strings default to null, the quarter
		 * to 0 and the side flag to false.
		 */
		protected int m_Quarter;
		protected boolean m_HomeScore;
		protected String m_Score;
		protected String m_GameClock;
		protected String m_Description;
		protected String m_PlayGuid;

		public Score(JSONObject data) {
			m_Quarter = data.optInt("quarter", 0);
			// A play without a "home" key counts as a visiting score.
			m_HomeScore = data.optBoolean("home", false);
			m_Score = Utils.JSON.optString(data, "score", null);
			m_GameClock = Utils.JSON.optString(data, "clock", null);
			m_Description = Utils.JSON.optString(data, "description", null);
			m_PlayGuid = Utils.JSON.optString(data, "play_guid", null);
		}

		public int getQuarter() {
			return m_Quarter;
		}
		/**
		 * True when the home team scored.
		 */
		public boolean getHomeScore() {
			return m_HomeScore;
		}
		/**
		 * The running score after the play, as the feed writes it (e.g. "14-7").
		 */
		public String getScore() {
			return m_Score;
		}
		public String getGameClock() {
			// The raw "clock" text is stored and formatted by Game.formatClock on each read.
			return Game.formatClock(m_GameClock);
		}
		public String getDescription() {
			return m_Description;
		}
		public String getPlayGuid() {
			return m_PlayGuid;
		}
	}

	//
	// TeamStats: one team's quarter scores, totals and player rows
	//
	public static class TeamStats {
		/**
		 * True for the team read from "home", false for "visiting", as GameStats.load passes it.
		 */
		protected boolean m_HomeTeam;

		/**
		 * Quarter, overtime and total points are each read from their own key; the total is not
		 * summed from the quarters.
		 */
		protected int m_Q1Score;
		protected int m_Q2Score;
		protected int m_Q3Score;
		protected int m_Q4Score;
		protected int m_OTScore;
		protected int m_Score;

		/**
		 * Team totals, each 0 when its key is missing.
		 */
		protected int m_TotalPlays;
		protected int m_TotalYards;
		protected int m_PassingYards;
		protected int m_RushingYards;
		protected int m_PenaltyCount;
		protected int m_PenaltyYardTotal;
		protected int m_Turnovers;
		protected int m_FirstDowns;
		/**
		 * Conversions and attempts are kept apart, so a rate such as 4 of 11 third downs is left
		 * to the caller.
		 */
		protected int m_ThirdDownConversions;
		protected int m_ThirdDownAttempts;
		protected int m_FourthDownConversions;
		protected int m_FourthDownAttempts;
		protected String m_TimeOfPossession;

		/**
		 * Never null: each list is built even when its array is missing, and is then empty.
		 */
		protected Passes m_Passes;
		protected Rushes m_Rushes;
		protected Receptions m_Receptions;
		protected Defences m_Defences;
		/**
		 * Three lists of the same Return row, fed by "punt_returns", "kickoff_returns" and
		 * "misc_returns".
		 */
		protected Returns m_PuntReturns;
		protected Returns m_KickoffReturns;
		protected Returns m_MiscReturns;
		protected Kicks m_Kicks;
		protected Punts m_Punts;

		public TeamStats(JSONObject data, boolean homeTeam) {
			m_HomeTeam = homeTeam;

			m_Q1Score = data.optInt("q1", 0);
			m_Q2Score = data.optInt("q2", 0);
			m_Q3Score = data.optInt("q3", 0);
			m_Q4Score = data.optInt("q4", 0);
			m_OTScore = data.optInt("ot", 0);
			m_Score = data.optInt("score", 0);

			m_TotalPlays = data.optInt("total_plays", 0);
			m_TotalYards = data.optInt("total_yards", 0);
			m_PassingYards = data.optInt("passing_yards", 0);
			m_RushingYards = data.optInt("rushing_yards", 0);
			m_PenaltyCount = data.optInt("penalty_count", 0);
			m_PenaltyYardTotal = data.optInt("penalty_yards", 0);
			m_Turnovers = data.optInt("turnovers", 0);
			m_FirstDowns = data.optInt("first_downs", 0);
			m_ThirdDownConversions = data.optInt("third_down_conversions", 0);
			m_ThirdDownAttempts = data.optInt("third_down_attempts", 0);
			m_FourthDownConversions = data.optInt("fourth_down_conversions", 0);
			m_FourthDownAttempts = data.optInt("fourth_down_attempts", 0);
			// The only text field here; its fallback is an empty string, not null, so it can be
			// shown without a null check.
			m_TimeOfPossession = Utils.JSON.optString(data, "time_of_possession", "");

			// The JSON keys differ from the field names: "receiving" feeds m_Receptions, "defense"
			// feeds m_Defences, "kicking" m_Kicks and "punting" m_Punts.
			m_Passes = new Passes(data.optJSONArray("passing"));
			m_Rushes = new Rushes(data.optJSONArray("rushing"));
			m_Receptions = new Receptions(data.optJSONArray("receiving"));
			m_Defences = new Defences(data.optJSONArray("defense"));
			m_PuntReturns = new Returns(data.optJSONArray("punt_returns"));
			m_KickoffReturns = new Returns(data.optJSONArray("kickoff_returns"));
			m_MiscReturns = new Returns(data.optJSONArray("misc_returns"));
			m_Kicks = new Kicks(data.optJSONArray("kicking"));
			m_Punts = new Punts(data.optJSONArray("punting"));
		}

		//
		// properties
		//
		public boolean getHomeTeam() { return m_HomeTeam; }

		public int getQ1Score() { return m_Q1Score; }
		public int getQ2Score() { return m_Q2Score; }
		public int getQ3Score() { return m_Q3Score; }
		public int getQ4Score() { return m_Q4Score; }
		public int getOTScore() { return m_OTScore; }
		/**
		 * The game total as the feed gives it, apart from the quarter values above.
		 */
		public int getScore() { return m_Score; }

		public int getTotalPlays() { return m_TotalPlays; }
		public int getTotalYards() { return m_TotalYards; }
		public int getPassingYards() { return m_PassingYards; }
		public int getRushingYards() { return m_RushingYards; }
		public int getPenaltyCount() { return m_PenaltyCount; }
		public int getPenaltyYardTotal() { return m_PenaltyYardTotal; }
		public int getTurnovers() { return m_Turnovers; }
		public int getFirstDowns() { return m_FirstDowns; }
		public int getThirdDownConversions() { return m_ThirdDownConversions; }
		public int getThirdDownAttempts() { return m_ThirdDownAttempts; }
		public int getFourthDownConversions() { return m_FourthDownConversions; }
		public int getFourthDownAttempts() { return m_FourthDownAttempts; }
		public String getTimeOfPossession() { return m_TimeOfPossession; }

		public Passes getPasses() { return m_Passes; }
		public Rushes getRushes() { return m_Rushes; }
		public Receptions getReceptions() { return m_Receptions; }
		public Defences getDefences() { return m_Defences; }
		public Returns getPuntReturns() { return m_PuntReturns; }
		public Returns getKickoffReturns() { return m_KickoffReturns; }
		public Returns getMiscReturns() { return m_MiscReturns; }
		public Kicks getKicks() { return m_Kicks; }
		public Punts getPunts() { return m_Punts; }

		//
		// rows: every row names its player; "key" is the roster key the player detail panel opens
		//
		public static class Entry {
			/**
			 * Either may be null when the row lacks the key; every row type inherits both.
			 */
			protected String m_Key;
			protected String m_Player;

			public Entry(JSONObject data) {
				m_Key = Utils.JSON.optString(data, "key", null);
				m_Player = Utils.JSON.optString(data, "player", null);
			}

			public String getKey() { return m_Key; }
			public String getPlayer() { return m_Player; }
		}

		/**
		 * A list of rows read from a JSON array; entries that are not objects are skipped.
		 */
		public static abstract class Entries<T extends Entry> extends ArrayList<T> {
			private static final long serialVersionUID = 1L;

			/**
			 * Each subclass returns its own row type here, which lets one load() loop fill every
			 * list.
			 */
			protected abstract T create(JSONObject data);

			public void load(JSONArray array) {
				// Cleared first, so calling load() again replaces the rows.
				clear();
				int length = (array != null) ? array.length() : 0;
				for (int i = 0; i < length; i++) {
					JSONObject object = array.optJSONObject(i);
					if (object != null) {
						add(create(object));
					}
				}
			}
		}

		public static class Pass extends Entry {
			/**
			 * The passer's counts, each 0 when missing; the rating is read as a double and
			 * narrowed to float.
			 */
			protected int m_Completions, m_Attempts, m_Yards, m_Interceptions, m_Touchdowns;
			protected float m_Rating;

			public Pass(JSONObject data) {
				super(data);
				m_Completions = data.optInt("completions", 0);
				m_Attempts = data.optInt("attempts", 0);
				m_Yards = data.optInt("yards", 0);
				m_Interceptions = data.optInt("interceptions", 0);
				m_Touchdowns = data.optInt("touchdowns", 0);
				m_Rating = (float)data.optDouble("rating", 0);
			}

			public int getCompletions() { return m_Completions; }
			public int getAttempts() { return m_Attempts; }
			public int getYards() { return m_Yards; }
			public int getInterceptions() { return m_Interceptions; }
			public int getTouchdowns() { return m_Touchdowns; }
			public float getRating() { return m_Rating; }
		}

		public static class Passes extends Entries<Pass> {
			private static final long serialVersionUID = 1L;
			/**
			 * Each list fills itself in its constructor, so a null array gives an empty list.
			 */
			public Passes(JSONArray array) { load(array); }
			@Override protected Pass create(JSONObject data) { return new Pass(data); }
		}

		public static class Rush extends Entry {
			/**
			 * Each count defaults to 0; the average is read as the feed gives it, not worked out
			 * from yards and carries.
			 */
			protected int m_Carries, m_Yards, m_Long, m_Touchdowns;
			protected float m_Average;

			public Rush(JSONObject data) {
				super(data);
				m_Carries = data.optInt("carries", 0);
				m_Yards = data.optInt("yards", 0);
				m_Long = data.optInt("long", 0);
				m_Touchdowns = data.optInt("touchdowns", 0);
				m_Average = (float)data.optDouble("average", 0);
			}

			public int getCarries() { return m_Carries; }
			public int getYards() { return m_Yards; }
			public int getLong() { return m_Long; }
			public int getTouchdowns() { return m_Touchdowns; }
			public float getAverage() { return m_Average; }
		}

		public static class Rushes extends Entries<Rush> {
			private static final long serialVersionUID = 1L;
			public Rushes(JSONArray array) { load(array); }
			@Override protected Rush create(JSONObject data) { return new Rush(data); }
		}

		public static class Reception extends Entry {
			/**
			 * Laid out like Rush, with receptions counted in place of carries.
			 */
			protected int m_Receptions, m_Yards, m_Long, m_Touchdowns;
			protected float m_Average;

			public Reception(JSONObject data) {
				super(data);
				m_Receptions = data.optInt("receptions", 0);
				m_Yards = data.optInt("yards", 0);
				m_Long = data.optInt("long", 0);
				m_Touchdowns = data.optInt("touchdowns", 0);
				m_Average = (float)data.optDouble("average", 0);
			}

			public int getReceptions() { return m_Receptions; }
			public int getYards() { return m_Yards; }
			public int getLong() { return m_Long; }
			public int getTouchdowns() { return m_Touchdowns; }
			public float getAverage() { return m_Average; }
		}

		public static class Receptions extends Entries<Reception> {
			private static final long serialVersionUID = 1L;
			public Receptions(JSONArray array) { load(array); }
			@Override protected Reception create(JSONObject data) { return new Reception(data); }
		}

		public static class Defence extends Entry {
			/**
			 * Five defensive counts for one player, each 0 when its key is missing.
			 */
			protected int m_Tackles, m_TacklesForLoss, m_Sacks, m_ForcedFumbles, m_Interceptions;

			public Defence(JSONObject data) {
				super(data);
				m_Tackles = data.optInt("tackles", 0);
				m_TacklesForLoss = data.optInt("tackles_for_loss", 0);
				m_Sacks = data.optInt("sacks", 0);
				m_ForcedFumbles = data.optInt("forced_fumbles", 0);
				m_Interceptions = data.optInt("interceptions", 0);
			}

			public int getTrackles() { return m_Tackles; }
			public int getTackleForLoss() { return m_TacklesForLoss; }
			public int getSacks() { return m_Sacks; }
			public int getForcedFumblese() { return m_ForcedFumbles; }
			public int getInterceptions() { return m_Interceptions; }
		}

		public static class Defences extends Entries<Defence> {
			private static final long serialVersionUID = 1L;
			public Defences(JSONArray array) { load(array); }
			@Override protected Defence create(JSONObject data) { return new Defence(data); }
		}

		/**
		 * Punt, kickoff and misc returns share this row.
		 */
		public static class Return extends Entry {
			/**
			 * Return count, yards and touchdowns, with the average taken from the feed rather than
			 * computed.
			 */
			protected int m_Returns, m_Yards, m_Touchdowns;
			protected float m_Average;

			public Return(JSONObject data) {
				super(data);
				m_Returns = data.optInt("returns", 0);
				m_Yards = data.optInt("yards", 0);
				m_Touchdowns = data.optInt("touchdowns", 0);
				m_Average = (float)data.optDouble("average", 0);
			}

			public int getReturns() { return m_Returns; }
			public int getYards() { return m_Yards; }
			public int getTouchdowns() { return m_Touchdowns; }
			public float getAverage() { return m_Average; }
		}

		public static class Returns extends Entries<Return> {
			private static final long serialVersionUID = 1L;
			public Returns(JSONArray array) { load(array); }
			@Override protected Return create(JSONObject data) { return new Return(data); }
		}

		public static class Kick extends Entry {
			/**
			 * The longest kick comes from the key "long", as the long fields of the other rows do.
			 */
			protected int m_FieldGoals, m_LongKick, m_ExtraPoints, m_Points;

			public Kick(JSONObject data) {
				super(data);
				m_FieldGoals = data.optInt("field_goals", 0);
				m_LongKick = data.optInt("long", 0);
				m_ExtraPoints = data.optInt("extra_points", 0);
				m_Points = data.optInt("points", 0);
			}

			public int getFieldGoals() { return m_FieldGoals; }
			public int getLongKick() { return m_LongKick; }
			public int getExtraPoints() { return m_ExtraPoints; }
			public int getPoints() { return m_Points; }
		}

		public static class Kicks extends Entries<Kick> {
			private static final long serialVersionUID = 1L;
			public Kicks(JSONArray array) { load(array); }
			@Override protected Kick create(JSONObject data) { return new Kick(data); }
		}

		public static class Punt extends Entry {
			protected int m_Count, m_Yards, m_Long;
			protected float m_Average;

			public Punt(JSONObject data) {
				super(data);
				// The punt count comes from the key "punts".
				m_Count = data.optInt("punts", 0);
				m_Yards = data.optInt("yards", 0);
				m_Average = (float)data.optDouble("average", 0);
				m_Long = data.optInt("long", 0);
			}

			public int getCount() { return m_Count; }
			public int getYards() { return m_Yards; }
			public float getAverage() { return m_Average; }
			public int getLong() { return m_Long; }
		}

		public static class Punts extends Entries<Punt> {
			private static final long serialVersionUID = 1L;
			public Punts(JSONArray array) { load(array); }
			@Override protected Punt create(JSONObject data) { return new Punt(data); }
		}

		public static class Kickoff extends Entry {
			/**
			 * Kickoff count, yards, touchbacks and return yards, each 0 when its key is missing.
			 */
			protected int m_Count, m_Yards, m_Touchbacks, m_ReturnYards;

			public Kickoff(JSONObject data) {
				super(data);
				// The kickoff count comes from the key "kickoffs".
				m_Count = data.optInt("kickoffs", 0);
				m_Yards = data.optInt("yards", 0);
				m_Touchbacks = data.optInt("touchbacks", 0);
				m_ReturnYards = data.optInt("return_yards", 0);
			}

			public int getCount() { return m_Count; }
			public int getYards() { return m_Yards; }
			public int getTouchbacks() { return m_Touchbacks; }
			public int getReturnYards() { return m_ReturnYards; }
		}

		public static class Kickoffs extends Entries<Kickoff> {
			private static final long serialVersionUID = 1L;
			/**
			 * Like the other lists, a null array gives an empty one.
			 */
			public Kickoffs(JSONArray array) { load(array); }
			@Override protected Kickoff create(JSONObject data) { return new Kickoff(data); }
		}
	}
}
