/*
 * Hosts every screen of the app in one frame. onCreate wires the toolbar, the drawer toggle and
 * the menu listener, then shows Home only on a fresh start. Each of the three known drawer items
 * puts a new fragment instance in the frame and closes the drawer.
 */
package com.pelmetia.gestotalsms

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.navigation.NavigationView
import com.pelmetia.gestotalsms.fragments.AboutFragment
import com.pelmetia.gestotalsms.fragments.HomeFragment
import com.pelmetia.gestotalsms.fragments.PermissionsFragment

/**
 * The start: a toolbar with the drawer toggle, and the drawer's items swap the screen shown in
 * main_framelayout.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var drawerLayout: DrawerLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        drawerLayout = findViewById(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        drawerLayout.addDrawerListener(toggle)
        // syncState sets the toggle icon from the drawer's present state, which may be open after
        // a recreation.
        toggle.syncState()
        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)

        // After a recreation the fragment manager restores the previous screen itself; adding Home
        // then would replace that restored screen.
        if (savedInstanceState == null) showFragment(HomeFragment())
    }

    /**
     * Returning false for an item not listed leaves it unselected and the drawer open.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_home -> showFragment(HomeFragment())
            R.id.nav_permissions -> showFragment(PermissionsFragment())
            R.id.nav_about -> showFragment(AboutFragment())
            else -> return false
        }
        drawerLayout.closeDrawers()
        return true
    }

    /**
     * Nothing is added to the back stack, so Back does not return to the previous drawer screen.
     * The commit is only scheduled and runs later on the main thread.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
                .replace(R.id.main_framelayout, fragment)
                .commit()
    }
}
