/*
 * Shows one meeting's details: a bold "meeting with" heading with the person and organization, the
 * start date and time with the end time, and a block with location, table and meeting type.
 * newInstance packs the strings into the argument bundle, and onCreate reads them back into fields
 * under the same keys. onCreateView then finds the five TextViews and calls populateViews, which
 * builds small HTML strings and renders them with Html.fromHtml. The keys in newInstance and
 * onCreate must stay identical, and onCreate must fill the fields before onCreateView runs.
 */
package agenda;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.base.Logger;
import pl.bramevex.interspeech2022.R;

public class MeetingDescriptionFragment extends Fragment
{
	private              DateFormat   dateFormat;
	private String                       startTime;
	private String                       endTime;
	private String                       meetingType;
	private String                       tableName;
	private String                       locationName;
	private String                       personName;
	private String                       personOrg;
	private String meetingTitle;
	private TextView                     titleText;
	private TextView                     titleLabelText;
	private TextView                     locationText;
	private TextView                     endDateText;
	private TextView                     startDateText;


	 /**
	  * Formats a "yyyy-MM-dd" date String in "Day, month date" format
	  *
	  * @param inputTime String with date to convert
	  * @return formated String
	  */
	 private String formatDate(String inputTime)
	 {
		 // Parses the date part strictly as year-month-day, then formats it as abbreviated
		 // weekday, abbreviated month and unpadded day in the default locale.
		 DateFormat   templateOfInputTime = new SimpleDateFormat("yyyy-MM-dd");
		 Date date         = null;
		 try
		 {
			 date = templateOfInputTime.parse(inputTime);
		 }
		 catch (ParseException e)
		 {
			 // The exception is only printed, and date is left null.
			 e.printStackTrace();

		 }
		 return new SimpleDateFormat("EEE, MMM d").format(date);
	 }

	/**
	 * Bundle keys are matched by onCreate; "beg" and "end" carry the start and end timestamps.
	 */
	public static MeetingDescriptionFragment newInstance(String title, String startTime, String endTime, String table,
														 String location, String type, String name, String org)
	{
		MeetingDescriptionFragment instance = new MeetingDescriptionFragment();
		Bundle                   bundle   = new Bundle();
		bundle.putString("seT", title);
		bundle.putString("beg", startTime);
		bundle.putString("end", endTime);
		bundle.putString("table", table);
		bundle.putString("locat", location);
		bundle.putString("type", type);

		bundle.putString("pName", name);
		bundle.putString("pOrg",org);

		instance.setArguments(bundle);
		return instance;
	}

	/**
	 * Returns true only for a non-null string with at least one non-whitespace character, so "  "
	 * counts as blank here. The location, table and type checks below test length only.
	 */
	private static boolean isNotBlank(String string)
	{
		if (string == null || string.trim().equals(""))
		{
			return false;
		}
		return true;
	}

	private void populateViews()
	{
		// Upper-cases whatever text the layout gave the label, and does so each time the view is
		// populated.
		titleLabelText.setText(titleLabelText.getText().toString().toUpperCase());
		titleLabelText.setVisibility(View.VISIBLE);

		// Name and organization are concatenated into the HTML as they are, so a null value
		// renders as the text "null".
		String titleString = "<b>" + getString(R.string.meeting_with_) + personName + "</b>" + "<br />" + personOrg;
		titleText.setText(Html.fromHtml(titleString));
		titleText.setVisibility(View.VISIBLE);

		if (isNotBlank(startTime) && isNotBlank(endTime))
		{
			// Timestamps look like "<date>T<time>" with one trailing character
			String startTimeDate = startTime.substring(0, startTime.lastIndexOf('T'));
			// Example: "...T10:30:00Z" yields "10:30:00" once the text after the last 'T' loses
			// its final character. The next line cuts at the last ':' to show "10:30".
			String startTimeTime = startTime.substring(startTime.lastIndexOf('T') + 1, startTime.length() - 1);
			String info_start    =  formatDate(startTimeDate) + ", <b>" +
									startTimeTime.substring(0, startTimeTime.lastIndexOf(":"))
									+ "</b> -";
			startDateText.setText(Html.fromHtml(info_start));
			startDateText.setVisibility(View.VISIBLE);
			// Only the time of endTime is shown; it follows the " -" that ends the start line.
			String endTimeDate = endTime;
			String endTimeTime = endTimeDate.substring(endTimeDate.lastIndexOf('T') + 1, endTimeDate.length() - 1);
			String info_end =  "<b>" + endTimeTime.substring(0, endTimeTime.lastIndexOf(":")) + "</b>";
			endDateText.setText(Html.fromHtml(info_end));
			endDateText.setVisibility(View.VISIBLE);
		}
		// The output order is location, then table, then the meeting type.
		String locationLine = "";
		// Each part appears only when it is non-empty. Because each part opens with a line break,
		// the block starts with an empty line.
		if (locationName != null && locationName.length() > 0)
		{
			locationLine = "<br />" + getString(R.string.my_agenda_location_string) + " <b>" + locationName + "</b>";
		}
		String tableLine = "";

		if (tableName != null && tableName.length() > 0)
		{
			tableLine = "<br />table <b>" + tableName + "</b>";
		}
		String typeLine = "";
		if (meetingType != null && meetingType.length() > 0)
		{
			typeLine = "<br /><b>" + meetingType + "</b>";
		}


		Spanned locationString = Html.fromHtml(locationLine + tableLine + typeLine);
		locationText.setText(locationString);
		// Made visible even when all three parts are empty, leaving an empty block.
		locationText.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Logger.log("B2matchMeetingDescriptionFragment", "onCreateView");

		View view = inflater.inflate(R.layout.b2match_meeting_description, container, false);

		// The views must be bound before populateViews runs, since it writes to all of them.
		titleText = (TextView) view.findViewById(R.id.event_description_title);
		titleLabelText = (TextView) view.findViewById(R.id.event_description_title_label);
		locationText = (TextView) view.findViewById(R.id.event_description_location);
		startDateText = (TextView) view.findViewById(R.id.event_description_start_date);
		endDateText = (TextView) view.findViewById(R.id.event_description_end_date);

		populateViews();

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Bundle arguments = getArguments();

		// With null or empty arguments every field stays null, so the time lines are skipped and
		// the location block is empty.
		if (arguments != null)
		{
			if (!arguments.isEmpty())
			{
				meetingTitle = arguments.getString("seT");
				startTime  = arguments.getString("beg");
				endTime    = arguments.getString("end");
				tableName = arguments.getString("table");
				locationName = arguments.getString("locat");
				meetingType = arguments.getString("type");
				personName = arguments.getString("pName");
				personOrg = arguments.getString("pOrg");
			}
		}

	}

}
