/*
 * Registers the program's built-in component types through the inherited ComponentsLoader methods.
 * Each kind is introduced by passing a base type to registerClass, followed by its concrete types
 * passed to registerComponent. The kinds covered are reaction models, reactions, mappers,
 * guessers, solvers, scalers, modifiers, readers, writers and point data. Species kinds are
 * handled differently, by adding the companion objects of each species class straight into
 * Species.speciesRegistry. Being an object, the loader keeps no state of its own here; what it
 * registers lives in whatever the inherited methods and Species hold.
 */
package com.misaria.mukip.components

import com.misaria.mukip.components.guesser.AverageGuess
import com.misaria.mukip.components.guesser.BoltzmannGuesser
import com.misaria.mukip.components.guesser.Guesser
import com.misaria.mukip.components.guesser.ODEGuesser
import com.misaria.mukip.components.guesser.OriginalDataGuess
import com.misaria.mukip.components.guesser.RandomGuess
import com.misaria.mukip.components.guesser.ZeroGuess
import com.misaria.mukip.components.mapper.GasReactorMapper
import com.misaria.mukip.components.mapper.Mapper
import com.misaria.mukip.components.mapper.Mapper0D
import com.misaria.mukip.components.mapper.Mapper1D
import com.misaria.mukip.components.mapper.Mapper2D
import com.misaria.mukip.components.mapper.Mapper3D
import com.misaria.mukip.components.mapper.MutableReactor0DMapper
import com.misaria.mukip.components.mapper.Reactor0DMapper
import com.misaria.mukip.components.model.KineticModel
import com.misaria.mukip.components.model.ReactionModel
import com.misaria.mukip.components.modifier.Modifier
import com.misaria.mukip.components.modifier.SpeciesEnergyDRCModifier
import com.misaria.mukip.components.reaction.Reaction
import com.misaria.mukip.components.reader.EnergyTableReader
import com.misaria.mukip.components.reader.Reader
import com.misaria.mukip.components.scaler.LinearScaler
import com.misaria.mukip.components.scaler.Scaler
import com.misaria.mukip.components.solver.GasPhaseEquilibriumSolver
import com.misaria.mukip.components.solver.NullSolver
import com.misaria.mukip.components.solver.Solver
import com.misaria.mukip.components.solver.SteadyStateSolver
import com.misaria.mukip.components.writer.CSV1DMultiWriter
import com.misaria.mukip.components.writer.CSV1DWriter
import com.misaria.mukip.components.writer.CSV2DCustomWriter
import com.misaria.mukip.components.writer.CSV2DWriter
import com.misaria.mukip.components.writer.Writer
import com.misaria.mukip.point.point_data.BDMatrixData
import com.misaria.mukip.point.point_data.BDVectorData
import com.misaria.mukip.point.point_data.BigDecimalData
import com.misaria.mukip.point.point_data.DRCData
import com.misaria.mukip.point.point_data.DoubleArrayArrayData
import com.misaria.mukip.point.point_data.DoubleArrayData
import com.misaria.mukip.point.point_data.DoubleData
import com.misaria.mukip.point.point_data.PointData
import com.misaria.mukip.species.Adsorbate
import com.misaria.mukip.species.Aqua
import com.misaria.mukip.species.Gas
import com.misaria.mukip.species.Liquid
import com.misaria.mukip.species.Species
import com.misaria.mukip.species.SpeciesAttributes
import com.misaria.mukip.species.Transition

object BuiltInComponentsLoader: ComponentsLoader() {
    /**
     * Throughout this method each base type is passed to registerClass before any of the types
     * listed under it reach registerComponent.
     */
    override fun registerModule() {
        registerClass(ReactionModel::class.java)
        registerComponent(KineticModel::class.java)

        // Reaction is passed both as the base type and as the only component listed under it.
        registerClass(Reaction::class.java)
        registerComponent(Reaction::class.java)

        // Seven mapper types are registered under Mapper.
        registerClass(Mapper::class.java)
        registerComponent(Mapper0D::class.java)
        registerComponent(Mapper1D::class.java)
        registerComponent(Mapper2D::class.java)
        registerComponent(Mapper3D::class.java)
        registerComponent(GasReactorMapper::class.java)
        registerComponent(Reactor0DMapper::class.java)
        registerComponent(MutableReactor0DMapper::class.java)


        // Six guesser types are registered under Guesser.
        registerClass(Guesser::class.java)
        registerComponent(OriginalDataGuess::class.java)
        registerComponent(ZeroGuess::class.java)
        registerComponent(AverageGuess::class.java)
        registerComponent(RandomGuess::class.java)
        registerComponent(BoltzmannGuesser::class.java)
        registerComponent(ODEGuesser::class.java)

        // Three solver types are registered under Solver, NullSolver among them.
        registerClass(Solver::class.java)
        registerComponent(SteadyStateSolver::class.java)
        registerComponent(GasPhaseEquilibriumSolver::class.java)
        registerComponent(NullSolver::class.java)

        // Like Reaction, Scaler is listed as a component of itself, here alongside LinearScaler.
        registerClass(Scaler::class.java)
        registerComponent(Scaler::class.java)
        registerComponent(LinearScaler::class.java)

        // Modifier and Reader each get a single component in this list.
        registerClass(Modifier::class.java)
        registerComponent(SpeciesEnergyDRCModifier::class.java)

        registerClass(Reader::class.java)
        registerComponent(EnergyTableReader::class.java)

        // Four CSV writer types are registered under Writer.
        registerClass(Writer::class.java)
        registerComponent(CSV1DWriter::class.java)
        registerComponent(CSV2DWriter::class.java)
        registerComponent(CSV2DCustomWriter::class.java)
        registerComponent(CSV1DMultiWriter::class.java)

        // Six point-data types are registered under PointData.
        registerClass(PointData::class.java)
        registerComponent(BDVectorData::class.java)
        registerComponent(DoubleArrayData::class.java)
        registerComponent(BigDecimalData::class.java)
        registerComponent(DoubleData::class.java)
        registerComponent(BDMatrixData::class.java)
        registerComponent(DoubleArrayArrayData::class.java)

        // DRCData stands apart from the group above but is still registered after
        // registerClass(PointData), so the base-before-component order is kept.
        registerComponent(DRCData::class.java)


        // SpeciesAttributes gets a base registration with no registerComponent calls; the five
        // species kinds instead add their companion objects to Species.speciesRegistry, state
        // shared through Species rather than held by this loader.
        registerClass(SpeciesAttributes::class.java)
        Species.speciesRegistry.add(Gas.Companion)
        Species.speciesRegistry.add(Liquid.Companion)
        Species.speciesRegistry.add(Aqua.Companion)
        Species.speciesRegistry.add(Adsorbate.Companion)
        Species.speciesRegistry.add(Transition.Companion)
    }
}
