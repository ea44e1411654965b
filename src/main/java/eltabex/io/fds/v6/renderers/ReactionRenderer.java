package eltabex.io.fds.v6.renderers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DepSnapshot;
import eltabex.domain.reaction.Reaction;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v6.FDS6Const;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.NameGenerator;
import thunderheadeng.util.theUtil;

/**
 * Renderer responsible for rendering {@link Reaction} objects. Note that this
 * class may produce no records depending upon how the
 * {@link ReactionRenderer#render(IFDSRecordRenderer, Collection)}
 * method handles the supplied PyroObjects.
 */
public class ReactionRenderer extends AFDS6Renderer {
	// ------------------------------------[ Instance Methods ]
	private final List<ExSpec> d_renderedSpec;

	public ReactionRenderer () {
		d_renderedSpec = new ArrayList<>();
	}

	// [ IFDSRecordRenderer implementation ]
	@Override
	public void getPyroTypes (Set<Class<? extends IPyroObject>> classes) {
		classes.add(Reaction.class);
		// the ExSpec names are needed to generate a unique fuel name.
		classes.add(ExSpec.class);
	}

	@Override
	public boolean render (IFDSRecordRenderer renderer, Collection<? extends IPyroObject> pyroObjects) {
		// Species are only gathered here for fuel-name clash checks; they are never rendered by
		// this class.
		d_renderedSpec.addAll(theUtil.filter(pyroObjects, ExSpec.class));
		return super.render(renderer, theUtil.filter(pyroObjects, Reaction.class));
	}

	@Override
	public boolean render (IFDSRecordRenderer renderer, IPyroObject pyroObj) {
		Reaction reaction = (Reaction)pyroObj;
		FDSRenderRecord rec = FDS6Const.newRenderRecord("REAC");
		rec.setValue("ID", reaction.getName());
		rec.setValue("FYI", reaction.getFYI(), false);
		renderFuel(rec, reaction);
		if (reaction.allowSuppression()) {
			renderSuppression(rec, reaction);
		}
		renderByProducts(rec, reaction);
		renderCustomFDSProps(rec, reaction);
		// render this record on multiple lines.
		renderer.props().pushProps();
		renderer.props().setRenderMultiLine(true);
		renderer.render(rec, pyroObj);
		renderer.props().popProps();
		return true;
	}

	private void renderFuel (FDSRenderRecord rec, Reaction reaction) {
		if (reaction.getFuel() != null) {
			rec.setValue("FUEL", reaction.getFuel().getName());
		}
		// if no ExSpec was bound to this Reaction, then generate a fuel name
		// that does not clash with any rendered or predefined species.
		else {
			// The generated fuel name is avoided against both rendered species and predefined
			// ones, so a reaction named R gets R_ plus the localized word for fuel, or a variant
			// of it.
			String fuelName = reaction.getName() + "_" + Intl.intl("FUEL");
			NameGenerator gen = new NameGenerator("");
			for (ExSpec spec : d_renderedSpec) {
				gen.registerName(spec.getName());
			}
			gen.registerNames(ExSpecList.PREDEFINED.keySet());
			fuelName = gen.generateValidName(fuelName);
			// The generator is created for each reaction, so this registration cannot stop two
			// reactions from clashing with each other.
			gen.registerName(fuelName);
			rec.setValue("FUEL", fuelName);
		}
		// Casting truncates; comparing back to the double finds fractional counts, for example 3.5
		// carbons gives 3, which differs, so real values are written.
		int C = (int)reaction.getC();
		int H = (int)reaction.getH();
		int O = (int)reaction.getO();
		int N = (int)reaction.getN();
		// if all atom counts are whole numbers render a formula string,
		// otherwise render the real values as XXX=N
		if (C != reaction.getC() || H != reaction.getH() || O != reaction.getO() || N != reaction.getN()) {
			renderFormulaReals(rec, reaction);
		}
		else {
			// Whole counts produce a string such as C3H8 from C=3, H=8; elements with zero are
			// left out, and all zero writes no FORMULA.
			renderFormulaString(rec, C, H, O, N);
		}
	}

	// FORMULA string built from the integer atom counts of the fuel
	private void renderFormulaString (FDSRenderRecord rec, 
		int C, int H, int O, int N) {
		String formula = "";
		if (C > 0) {
			String carb = String.format("C%d", C);
			formula = formula.length() > 0 ? formula.concat(carb) : carb;
		}
		if (H > 0) {
			String hydro = String.format("H%d", H);
			formula = formula.length() > 0 ? formula.concat(hydro) : hydro;
		}
		if (O > 0) {
			String oxyg = String.format("O%d", O);
			formula = formula.length() > 0 ? formula.concat(oxyg) : oxyg;
		}
		if (N > 0) {
			String nitr = String.format("N%d", N);
			formula = formula.length() > 0 ? formula.concat(nitr) : nitr;
		}
		if (!formula.isEmpty()) {
			rec.setValue("FORMULA", formula);
		}
	}

	// XXX=N means real atom counts of the fuel
	private void renderFormulaReals (FDSRenderRecord rec, Reaction reaction) {
		rec.setValue("C", reaction.getC(), false);
		rec.setValue("H", reaction.getH(), false);
		rec.setValue("O", reaction.getO(), false);
		rec.setValue("N", reaction.getN(), false);
	}

	private void renderSuppression (FDSRenderRecord recb, Reaction reaction) {
		recb.setValue("CRITICAL_FLAME_TEMPERATURE", reaction.getCritFlameTemp(), false);
		// Auto ignition temperature is written only for a constant value; other variant types
		// leave the FDS default.
		if (reaction.getAutoIgnitionTemp().getType() == Variant.Type.CONSTANT) {
			recb.setValue("AUTO_IGNITION_TEMPERATURE", reaction.getAutoIgnitionTemp().val, false);
		}
	}

	private void renderByProducts (FDSRenderRecord rec, Reaction reaction) {
		rec.setValue("SOOT_H_FRACTION", reaction.getSootHFraction(), false);
		rec.setValue("CO_YIELD", reaction.getCOYield(), false);
		rec.setValue("SOOT_YIELD", reaction.getSootYield(), false);
		// energy per unit mass of oxygen record.
		if (reaction.getEnergyType() == Reaction.EnergyRelease.EPUMO2) {
			rec.setValue("EPUMO2", reaction.getEpumo2(), false);
		}
		// Heat of combustion record.
		else {
			if (reaction.getHeatOfCombustion().getType() == Variant.Type.CONSTANT) {
				rec.setValue("HEAT_OF_COMBUSTION", reaction.getHeatOfCombustion().val, false);
			}
		}
		if (reaction.getRadiativeFraction().getType() != Variant.Type.DEFAULT) {
			// Any non-default radiative fraction is cast to UnitDouble, so a non-default variant
			// must hold one.
			rec.setValue("RADIATIVE_FRACTION", (UnitDouble)reaction.getRadiativeFraction().val);
		}
		rec.setValue("IDEAL", reaction.isIdeal(), false);
	}

	// [ IDependencyRenderer implementation ]
	@Override
	public boolean markDependency (DepSnapshot snapshot, IPyroObject obj, boolean first) {
		// ExSpec objects are not marked, everything else is.
		if (!(obj instanceof ExSpec)) {
			return true;
		}
		return false;
	}
}
