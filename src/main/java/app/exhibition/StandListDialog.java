/*
 * A title-less dialog that lists stands passed as strings of the form "exhibitionId,standId;name".
 * The adapter shows the part after ';', and a tap parses the two ids and opens a
 * StandDescriptionDialog. The list comes from the arguments in onCreate, which also creates the
 * adapter that onCreateView then attaches. Both the adapter and the click listener read the shared
 * stands field.
 */
package app.exhibition;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.bramevex.interspeech2022.R;

public class StandListDialog extends DialogFragment {
	
	private ArrayList<String> stands;
	private ListView standsList;
	private StandListAdapter adapter; 
	
	
	public static StandListDialog newInstance(final ArrayList<String> stands) {
		final StandListDialog f = new StandListDialog();
		final Bundle b = new Bundle();
		if (stands != null) {
			b.putStringArrayList("stands", stands);
		}
		f.setArguments(b);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view  = inflater.inflate(R.layout.selected_stands, container);
	
		standsList = (ListView) view.findViewById(R.id.selected_stand_lv);
		// The adapter was created in onCreate, which always runs before onCreateView.
		standsList.setAdapter(adapter);
		standsList.setOnItemClickListener(itemClickListener);
		
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// dialog without a title
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);
		final Bundle args = getArguments();
		if (args != null && !args.isEmpty() && args.containsKey("stands")) {
			stands = args.getStringArrayList("stands");
			}
		adapter = new StandListAdapter(getActivity());
	}
	
	private class StandListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		
		public StandListAdapter(Context context) {
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// A missing "stands" argument leaves the list null, which shows zero rows.
			return (stands != null) ? stands.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return stands.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.selected_stands_list_elem, parent,
						false);
			}		
			TextView elem = (TextView) convertView.findViewById(R.id.selected_stands_name);
			try {
			// Shows the text after the first ';', e.g. "3,17;Acme Corp" shows "Acme Corp"; with no
			// ';', indexOf gives -1, so the whole string is shown.
			elem.setText(stands.get(position).substring(stands.get(position).indexOf(";") + 1));
			} catch (Exception e) {
			}
			
			return convertView;
		}

	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			try {
			String standEntry = stands.get(position);
			// For "3,17;Acme Corp" this gives exhibition 3 and stand 17; any parse or index
			// failure falls to the catch and shows a toast.
			int exhibitionId = Integer.parseInt(standEntry.substring(0,standEntry.indexOf(",")));
			int standId = Integer.parseInt(standEntry.substring(standEntry.indexOf(",")+1, standEntry.indexOf(";"))); 
			
			 // The dialog is shown through the parent fragment manager, so it opens alongside this
			 // list rather than as a child of it.
			 StandDescriptionDialog.newInstance(standId, exhibitionId).show(
						getParentFragmentManager(), "DialogStandDescription");
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.there_is_no_more_information, Toast.LENGTH_SHORT).show();
			}
		}
		
		
		
	};
}
