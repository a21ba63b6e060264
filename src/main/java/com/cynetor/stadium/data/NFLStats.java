package com.cynetor.stadium.data;

import com.cynetor.stadium.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scores around the league, read from the search host's nfl/scores index. Each hit's "_source"
 * is one game: {"week", "game":{"homeTeam", "visitorTeam", "possessionTeam", "score":{...}}}.
 */
public class NFLStats {

	/**
	 * Games taken from a search response shaped as hits.hits[i]._source, in the order of the hits
	 * (the request sorts them by gameDateAndTimeEastern).
	 */
	public static class List extends ArrayList<NFLItem> {
		private static final long serialVersionUID = 1L;

		public List(JSONObject json) {
			load(json);
		}

		/**
		 * Null input gives null; any other object gives a list, possibly empty.
		 */
		public static List fromJSON(JSONObject json) {
			return (json != null) ? new List(json) : null;
		}

		/**
		 * Hits without "_source" are skipped.
		 */
		public void load(JSONObject json) {
			JSONObject hits = (json != null) ? json.optJSONObject("hits") : null;
			JSONArray array = (hits != null) ? hits.optJSONArray("hits") : null;
			int length = (array != null) ? array.length() : 0;
			for (int i = 0; i < length; i++) {
				JSONObject object = array.optJSONObject(i);
				JSONObject source = (object != null) ? object.optJSONObject("_source") : null;
				if (source != null) {
					add(new NFLItem(source));
				}
			}
		}
	}

	public static class NFLItem {
		protected String m_Week;
		protected NFLItemGame m_Game;

		public NFLItem(JSONObject json) {
			m_Week = Utils.JSON.optString(json, "week", null);
			JSONObject game = json.optJSONObject("game");
			m_Game = (game != null) ? new NFLItemGame(game) : null;
		}

		/**
		 * The week's title as the feed writes it, e.g. "Week 5".
		 */
		public String getWeek() {
			return m_Week;
		}
		public NFLItemGame getGame() {
			return m_Game;
		}
	}

	/**
	 * A missing team or score block stays null.
	 */
	public static class NFLItemGame {
		protected NFLItemTeam m_HomeTeam;
		protected NFLItemTeam m_VisitorTeam;
		protected NFLItemTeam m_PossessionTeam;
		protected NFLItemScore m_Score;

		public NFLItemGame(JSONObject json) {
			m_HomeTeam = NFLItemTeam.optTeam(json, "homeTeam");
			m_VisitorTeam = NFLItemTeam.optTeam(json, "visitorTeam");
			m_PossessionTeam = NFLItemTeam.optTeam(json, "possessionTeam");
			JSONObject score = json.optJSONObject("score");
			m_Score = (score != null) ? new NFLItemScore(score) : null;
		}

		public NFLItemTeam getHomeTeam() {
			return m_HomeTeam;
		}
		public NFLItemTeam getVisitorTeam() {
			return m_VisitorTeam;
		}
		public NFLItemTeam getPossessionTeam() {
			return m_PossessionTeam;
		}
		public NFLItemScore getScore() {
			return m_Score;
		}
	}

	/**
	 * A league team. It is a Game.Team, so its logo is the "team_logo_<abbr>" drawable, cached
	 * by abbreviation as Game.Team does.
	 */
	public static class NFLItemTeam extends Game.Team {

		/**
		 * A block without "abbr" is treated as absent.
		 */
		public static NFLItemTeam optTeam(JSONObject json, String token) {
			JSONObject team = json.optJSONObject(token);
			if (team != null) {
				NFLItemTeam t = new NFLItemTeam(team);
				if (t.getAbbr() != null) {
					return t;
				}
			}
			return null;
		}

		public NFLItemTeam(JSONObject json) {
			m_Abbreviation = Utils.JSON.optString(json, "abbr", null);
			m_FullName = Utils.JSON.optString(json, "displayName", null);
			m_Name = m_FullName;
			// The colour sits behind the logo and the white drive text; black when absent.
			m_Color = Utils.JSON.optHexColor(json, "color", 0xFF000000);
		}

		public String getDisplayName() {
			return m_FullName;
		}
		public String getAbbr() {
			return m_Abbreviation;
		}
	}

	/**
	 * The state of a game. Missing strings stay null.
	 */
	public static class NFLItemScore {
		protected String m_Phase;
		protected String m_Time;
		protected String m_Down;
		protected String m_YardsToGo;
		protected String m_YardLine;
		protected NFLItemTeamScore m_HomeTeamScore;
		protected NFLItemTeamScore m_VisitorTeamScore;

		public NFLItemScore(JSONObject json) {
			m_Phase = Utils.JSON.optString(json, "phase", null);
			m_Time = Utils.JSON.optString(json, "time", null);
			m_Down = Utils.JSON.optString(json, "down", null);
			m_YardsToGo = Utils.JSON.optString(json, "yardsToGo", null);
			m_YardLine = Utils.JSON.optString(json, "yardLine", null);
			JSONObject score = json.optJSONObject("homeTeamScore");
			m_HomeTeamScore = (score != null) ? new NFLItemTeamScore(score) : null;
			score = json.optJSONObject("visitorTeamScore");
			m_VisitorTeamScore = (score != null) ? new NFLItemTeamScore(score) : null;
		}

		/**
		 * "Pregame", "Q1".."Q4", "Halftime", "Overtime", "Final", "Final Overtime".
		 */
		public String getPhase() {
			return m_Phase;
		}
		public String getTime() {
			return m_Time;
		}
		public String getDown() {
			return m_Down;
		}
		public String getYardsToGo() {
			return m_YardsToGo;
		}
		public String getYardLine() {
			return m_YardLine;
		}
		public NFLItemTeamScore getHomeTeamScore() {
			return m_HomeTeamScore;
		}
		public NFLItemTeamScore getVisitorTeamScore() {
			return m_VisitorTeamScore;
		}
	}

	/**
	 * One team's points per period, kept as text for the score table. A missing period is empty.
	 */
	public static class NFLItemTeamScore {
		protected String m_PointQ1;
		protected String m_PointQ2;
		protected String m_PointQ3;
		protected String m_PointQ4;
		protected String m_PointOT;
		protected String m_PointTotal;

		public NFLItemTeamScore(JSONObject json) {
			m_PointQ1 = Utils.JSON.optString(json, "pointQ1", "");
			m_PointQ2 = Utils.JSON.optString(json, "pointQ2", "");
			m_PointQ3 = Utils.JSON.optString(json, "pointQ3", "");
			m_PointQ4 = Utils.JSON.optString(json, "pointQ4", "");
			m_PointOT = Utils.JSON.optString(json, "pointOT", "");
			m_PointTotal = Utils.JSON.optString(json, "pointTotal", "");
		}

		public CharSequence getPointQ1() {
			return m_PointQ1;
		}
		public CharSequence getPointQ2() {
			return m_PointQ2;
		}
		public CharSequence getPointQ3() {
			return m_PointQ3;
		}
		public CharSequence getPointQ4() {
			return m_PointQ4;
		}
		public CharSequence getPointOT() {
			return m_PointOT;
		}
		public CharSequence getPointTotal() {
			return m_PointTotal;
		}
	}
}
