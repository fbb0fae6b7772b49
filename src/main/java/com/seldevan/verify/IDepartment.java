/*
 * Contract for a holder of the department list, its checked position and the adapter to refresh.
 */
package com.seldevan.verify;

import java.util.List;

interface IDepartment {
	public List<BeanDepartment> getListDepartment();

	public void setChecked(int posi);

	public int getPosiChecked();

	public BeanDepartment getChecked();

	public void setAdapter(AdaDepartment adapter);

	public AdaDepartment getAdapter();
}
