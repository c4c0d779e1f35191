/*
 * Handles a tap on one country row made by CountryPickerAdapter. It reads the country triple at
 * the stored position and puts its first, second and third parts into an intent under "Code",
 * "Country" and "Abbr". It then sets that intent as the OK result of the hosting activity and
 * finishes it. The adapter's context must be a CashewnutActivity, or the casts fail.
 */
package net.torrevex.partner.assam.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import net.torrevex.partner.assam.CashewnutActivity;
import net.torrevex.partner.assam.activities.EditPhoneNumberActivity;

final class CountryClickListener implements View.OnClickListener {
	final int position;
	final CountryPickerAdapter adapter;
	
	/**
	 * The position is fixed when the listener is built; the adapter builds a new one on each bind,
	 * so it matches the row now shown.
	 */
	CountryClickListener(final CountryPickerAdapter adapter, final int position){
		this.adapter = adapter;
		this.position = position;
	}
	
	@Override
	public final void onClick(final View v) {
		
		new StringBuilder().append(adapter.countries.get(position).second).append(adapter.countries.get(position).first);
		final Intent intent = new Intent(adapter.context,EditPhoneNumberActivity.class);
		intent.putExtra("Code", adapter.countries.get(position).first);
		intent.putExtra("Country" , adapter.countries.get(position).second);
		intent.putExtra("Abbr" , adapter.countries.get(position).third);
		((CashewnutActivity) adapter.context).setResult(Activity.RESULT_OK, intent);
		((CashewnutActivity) adapter.context).finish();
	}
}
