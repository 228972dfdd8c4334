package com.fenladex.money.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.fenladex.money.R

/**
 * The DONATION section. In-app billing is not part of this app, so the screen only says that no
 * donation or purchase can be made.
 */
class DonationFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_donation, container, false)
    }

    companion object {
        fun create(): DonationFragment {
            return DonationFragment()
        }
    }
}
