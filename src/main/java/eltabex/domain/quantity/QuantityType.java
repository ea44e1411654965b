package eltabex.domain.quantity;

/**
 * Where a quantity is measured: in the gas, on a solid surface, in an HVAC duct or node.
 */
public enum QuantityType
	{
	/**
	 * TypeFilter matches these against Quantity.quantityType.
	 */
	GAS, SOLID, HVAC_DUCT, HVAC_NODE
	}
