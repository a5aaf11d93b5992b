package com.elvotra.route220.viewcontrollers.fragments.map.poi
