/*
 * Pre-run validation that, when the model has no active reaction, collects the objects that need
 * one. These are burner and general surfaces, smoke detectors, aspirators and aspiration samplers,
 * plus measuring devices and slices whose quantity is flagged mixFracOnly. An empty result means
 * there is nothing to report. Otherwise getPrompt builds the message that offers to select the
 * returned objects.
 */
package eltabex.gui.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.BurnerSurfDesc;
import eltabex.domain.boundcond.surf.GeneralSurfDesc;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.aspiration.Aspirator;
import eltabex.domain.devices.aspiration.AspiratorSampler;
import eltabex.domain.devices.detectors.SmokeDetector;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.output.Slice;

public class FlameConditionValidation extends ARunFDSValidation
{

	@Override
	public Collection<IPyroObject> validateModel( EltaBex instance, PyroMod engine )
	{
		//no need to validate if we actually have a reaction
		if( engine.getReactions().getActiveReaction() != null )
			return Collections.emptySet();

		Collection<IPyroObject> rtn = new HashSet<>();

		// Surfaces are judged by their description type alone, so every burner or general surface
		// in the manager is flagged.
		for( Surface s : engine.getSurfaceMgr().flatten() )
			if( s.getSurfDesc() instanceof BurnerSurfDesc || s.getSurfDesc() instanceof GeneralSurfDesc )
				rtn.add( s );

		for( IDevice d : engine.getDevices().flatten() )
		{
			// Smoke and aspiration devices are flagged by type alone; other measuring devices only
			// when their quantity's mixFracOnly flag is set.
			if( d instanceof SmokeDetector || d instanceof Aspirator || d instanceof AspiratorSampler )
				rtn.add( d );
			else if( d instanceof AMeasuringDevc && ((AMeasuringDevc)d).getQuantity().get().mixFracOnly )
				rtn.add( d );
		}

		for( Slice s : engine.getSlcfList().flatten() )
			if( s.getQuantity().get().mixFracOnly )
				rtn.add( s );

		return rtn;
	}
	
	@Override
	public Prompt getPrompt( Window parent, int objectCount )
	{
		// The text points users to Ignore when their reaction is in Additional Records, because
		// validateModel only looks at getActiveReaction.
		String s = Intl.intl( 
				"A reaction (&REAC) must be defined in order to simulate \n" + //
				"burning in FDS. This model currently includes objects that\n" + //
				"require a reaction, but no reaction has been specified.\n\n" + //
				"Click OK to select objects that require an active reaction.\n\n" + //
				"Click Ignore if you have defined a reaction in the Additional\n" + //
				"Records section." );
		return new Prompt( parent, s );
	}

}
