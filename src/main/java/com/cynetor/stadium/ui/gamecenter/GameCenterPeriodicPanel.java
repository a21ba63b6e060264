/*
 * Gives the play-by-play list period data in place of drives. The inherited loading, opening and
 * row building stay unchanged; only the list URL, the parsing of the list into sections and the
 * parsing of one reloaded period come from Game.Periods and Game.Period.
 */
package com.cynetor.stadium.ui.gamecenter;

import android.content.Context;

import com.cynetor.stadium.data.Game;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Play by play for games played in periods ("nhl"): the periods, each opening to its plays.
 */
public class GameCenterPeriodicPanel extends GameCenterPlayByPlayPanel
{
	public GameCenterPeriodicPanel(Context context)
	{
		super(context);
	}

	@Override
	protected String getListUrl()
	{
		return Game.Periods.getUrl();
	}

	@Override
	protected ArrayList<Section> parseList(JSONObject obj)
	{
		ArrayList<Section> sections = new ArrayList<Section>();

		for (Game.Period period : new Game.Periods(obj))
		{
			// No team is set, so the header row falls back to its default dark colour and shows no
			// logo.
			Section section = new Section();
			section.m_Guid = period.getGuid();
			section.m_Title = period.getTitle();
			// A period without a guid gets no URL, so loadSection sends nothing and only plays
			// already in the list response can show.
			section.m_Url = period.getGuid() != null ? Game.Period.getUrl(period.getGuid()) : null;
			section.m_Plays = period.getPlays();
			// Example: a count of 1 gives "1 play", while 0 or 12 give "0 plays" or "12 plays".
			section.m_Detail = String.format("%d %s", period.getPlayCount(), period.getPlayCount() != 1 ? "plays" : "play");
			sections.add(section);
		}
		return sections;
	}

	@Override
	protected Game.Plays parseSection(JSONObject obj)
	{
		return new Game.Period(obj).getPlays();
	}
}
